package com.Valralio.valralio.Activities

/**
 * color is the only mutable field of a conversation entry.
 */
class Message(var color: Boolean, val chatRoom: String, val timestamp: Double, val matchedWith: String, val lastMessage: String) {}
