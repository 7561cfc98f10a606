package com.Valralio.valralio.Activities

/**
 * File-level state shared by all listeners in this package.
 */
var stopReviewPopup = false
var subscription = false
var userBatchKeys = mutableListOf<String>()


var subscriptionCheck = "Free"
