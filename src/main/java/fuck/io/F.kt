package fuck.io

class F {
  companion object {
    const val NAME = "fuck-io"

    /**
     * Read once on first use. Fails if the version resource is missing.
     */
    val VERSION by lazy {
      load_res("/fuck/io/version") {
        it.bufferedReader().readLine().trim()
      }
    }

    val TAG by lazy {
      "${NAME}::${VERSION}"
    }

    var DEBUG = false
  }
}
