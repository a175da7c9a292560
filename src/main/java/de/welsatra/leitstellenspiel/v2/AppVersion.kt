/*
 * Holds a major.minor.patch version, parses one from the client version string and orders two
 * versions. toString gives the same dotted form back.
 */
package de.welsatra.leitstellenspiel.v2

class AppVersion {

    public val major: Int
    public val minor: Int
    public val patch: Int

    constructor(major: Int, minor: Int, patch: Int){
        this.major = major
        this.minor = minor
        this.patch = patch
    }

    companion object {
        /**
         * Keeps only the text before the first hyphen and needs exactly three dot-separated parts.
         * A non-numeric part counts as 0, and 0.0.0 gives null. Example: 2.15.3-beta gives 2.15.3,
         * while 2.15 gives null.
         */
        fun fromAndroidVersion(): AppVersion? {
            val clientVersionString = SystemUtils.getClientVersion()
            val info = clientVersionString.split("-")
            if (info.size > 0) {
                var parts = info[0].split(".")
                if (parts.size == 3) {
                    try {
                        var major = parts[0].toIntOrNull() ?: 0
                        var minor = parts[1].toIntOrNull() ?: 0
                        var patch = parts[2].toIntOrNull() ?: 0
                        if(major != 0 || minor != 0 || patch != 0) {
                            return AppVersion(major, minor, patch)
                        }
                    }catch (e: Exception) {
                        // unparsable version, fall through to null
                    }
                }
            }
            return null
        }
    }

    /**
     * Compares major, then minor, then patch, and equal versions give false. Example: 1.2.9 is
     * less than 1.3.0 because the minor part decides before patch is looked at.
     */
    fun isLess(than: AppVersion): Boolean {
        if(this.major != than.major) return this.major < than.major
        if(this.minor != than.minor) return this.minor < than.minor
        if(this.patch < than.patch) return true
        return false
    }

    override fun toString(): String {
        return "$major.$minor.$patch"
    }
}
