/*
 * Holds one user ID string, which PersonallyLikedItem uses to bind a row.
 */
package com.Valralio.valralio.Activities

class PersonallyLiked(val userID: String)
