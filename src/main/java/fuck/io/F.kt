package fuck.io

class F {
  companion object {
    const val NAME = "fuck-io"

    /**
     * Read once on first use, from the trimmed first line of the bundled version resource. Fails if
     * the version resource is missing.
     */
    val VERSION: String by lazy {
      load_res("/fuck/io/version") {
        it.bufferedReader(Charsets.UTF_8).readLine().trim()
      }
    }

    val TAG: String by lazy {
      "${NAME}::${VERSION}"
    }

    var DEBUG: Boolean = false
  }
}
