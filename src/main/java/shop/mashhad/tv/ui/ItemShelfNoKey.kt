/*
 * Maps any entry, including null, to null, and its shape matches the content-type functions used
 * here.
 */
package shop.mashhad.tv.ui

internal object ItemShelfNoKey : (Any?) -> Any? {
    override fun invoke(entry: Any?): Any? {
        return null
    }
}
