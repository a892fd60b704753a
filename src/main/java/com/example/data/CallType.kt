/*
 * Lists the kinds of call a CallRecord can hold; values are stored by name.
 */
package com.example.data

enum class CallType { VOICE, VIDEO }
