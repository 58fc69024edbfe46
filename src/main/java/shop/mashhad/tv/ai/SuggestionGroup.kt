package shop.mashhad.tv.ai

import shop.mashhad.tv.data.ItemEntity

/** A group of suggested items and, optionally, why they were picked. */
class SuggestionGroup(val because: String?, val items: List<ItemEntity>)
