package com.Valralio.valralio.Activities

/**
 * Color is the only mutable field of a conversation entry.
 */
class Message(var Color: Boolean, val ChatRoom: String, val Timestamp: Double, val MatchedWith: String, val LastMessage: String) {}
