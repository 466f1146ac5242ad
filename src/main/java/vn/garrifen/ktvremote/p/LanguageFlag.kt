/*
 * Pairs a language string with a Boolean flag.
 */
package vn.garrifen.ktvremote.p

class LanguageFlag (val language: String, val flag: Boolean)
