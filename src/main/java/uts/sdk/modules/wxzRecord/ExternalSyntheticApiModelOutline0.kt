/*
 * Declares an empty class with no members, state or behavior.
 */
package uts.sdk.modules.wxzRecord

class ExternalSyntheticApiModelOutline0 {
}
