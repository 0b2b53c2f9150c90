/*
 * Mutable record of a user's id, full name and optional email.
 */
package com.esri.indoors.locationTracking

data class PersonInfo(var userId:String, var fullName: String, var email:String? = null)
