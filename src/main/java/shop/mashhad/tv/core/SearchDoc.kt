package shop.mashhad.tv.core

// مستند فهرس البحث لعنصر واحد.
class SearchDoc(
    val key: String,
    val kind: String,
    val words: Array<String>,
    val categoryWords: Array<String>,
    val added: Long
)
