package d.zeros

class Once<T>( private val initial: T) {

    private var data: T? = null

    /**
     * Returns initial until a non-null value is set.
     */
    fun get() : T = this.data?: this.initial

    fun set( some: T) {

        // Setting null leaves data null, so a later set is still accepted.
        if( null == this.data) {

            this.data = some
        } else {

            throw IllegalStateException( "Data has already been set")
        }
    }
}
