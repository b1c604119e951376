/*
 * Six trigger kinds, with NONE standing for the absence of a trigger.
 */
package com.selsaro.ar

enum class Trigger { NONE, TAKE, OPEN, VANISH, SCARE, TRAP }
