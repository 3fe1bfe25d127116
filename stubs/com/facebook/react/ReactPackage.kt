// A plain stand-in for React Native, which can't run here; it holds only the members this app calls.
package com.facebook.react

/** A package of native modules that the host loads; the app's list comes from [PackageList]. */
interface ReactPackage
