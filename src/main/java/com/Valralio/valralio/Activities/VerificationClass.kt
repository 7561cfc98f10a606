package com.Valralio.valralio.Activities

import java.io.File

/**
 * Reading this before it is assigned throws UninitializedPropertyAccessException.
 */
lateinit var photoFile: File
