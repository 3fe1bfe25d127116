// A plain stand-in for React Native, which can't run here; it holds only the members this app calls.
package com.facebook.react

/** An application that owns the React host its activities run on. */
interface ReactApplication {
  /** The application's one host. */
  val reactHost: ReactHost
}
