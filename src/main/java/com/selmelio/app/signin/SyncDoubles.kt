package com.selmelio.app.signin

/** Pull the couple's doubles slice. */
private suspend fun syncDoubles(model: SignInViewModel) = model.doubles.sync()
