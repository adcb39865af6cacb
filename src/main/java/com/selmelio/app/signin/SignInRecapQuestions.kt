/*
 * Invoking this returns the QuestionPage that api.questions gives for the nullable String.
 */
package com.selmelio.app.signin

import com.selmelio.core.api.Api
import com.selmelio.core.model.QuestionPage

private class SignInRecapQuestions(private val api: Api) : (String?) -> QuestionPage by api::questions
