// Stand-in for the device's AR service (ARCore), which no registry serves: its exceptions.
package com.google.ar.core.exceptions

/** The camera is held by another app or has gone. */
class CameraNotAvailableException : Exception()

/** The AR service cannot run on this device. */
open class UnavailableException : Exception()
