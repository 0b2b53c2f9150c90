// Stand-in for Kovenant's List<Promise>.all() extension, which Kovenant 3.3.0 lacks: it hands on to Kovenant's all(list, ...).
package nl.komponents.kovenant

fun <V> List<Promise<V, Exception>>.all(context: Context = Kovenant.context, cancelOthersOnError: Boolean = true): Promise<List<V>, Exception> =
        all(this, context, cancelOthersOnError)
