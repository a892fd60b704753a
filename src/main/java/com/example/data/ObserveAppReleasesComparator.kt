/*
 * Orders releases by version code descending, so the highest version comes first.
 */
package com.example.data

internal class ObserveAppReleasesComparator : Comparator<AppRelease> {
    override fun compare(a: AppRelease, b: AppRelease): Int =
        compareValues(b.versionCode, a.versionCode)
}
