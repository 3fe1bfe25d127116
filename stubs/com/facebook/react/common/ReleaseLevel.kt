// A plain stand-in for React Native, which can't run here; it holds only the members this app calls.
package com.facebook.react.common

/** The React Native feature release level an app runs at. */
enum class ReleaseLevel {
  EXPERIMENTAL,
  CANARY,
  STABLE,
}
