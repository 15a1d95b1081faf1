package com.example.emoteselect.client;

import java.util.List;

/**
 * Where the hub's Suggestions page reads its list.
 */
public interface TreeSuggestionService
{
  List<TreeSuggestion> suggestions();
}
