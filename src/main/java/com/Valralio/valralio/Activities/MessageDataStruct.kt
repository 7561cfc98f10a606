/*
 * Pairs a key with a numeric timestamp and has no behavior of its own.
 */
package com.Valralio.valralio.Activities

class MessageDataStruct(val key: String, val timestamp: Double) {}
