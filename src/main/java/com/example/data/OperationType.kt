/*
 * Fixed set of operation kinds, each with a lowercase string value.
 */
package com.example.data

enum class OperationType(val value: String) {
    CREATE("create"),
    UPDATE("update"),
    DELETE("delete"),
    LIST("list"),
    GET("get"),
    WRITE("write")
}
