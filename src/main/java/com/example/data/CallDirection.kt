/*
 * Marks which way a call went, or that it was missed.
 */
package com.example.data

enum class CallDirection {
    INCOMING, OUTGOING, MISSED
}
