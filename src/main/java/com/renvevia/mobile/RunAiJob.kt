/*
 * Submits an AI job for the event with prompt, template and language, then reloads the job list.
 */
package com.renvevia.mobile

import com.renvevia.shared.AiJob

internal suspend fun runAiJob(
    session: Session,
    prompt: String,
    template: String,
    lang: String,
    eventId: String,
    jobs: Loader<List<AiJob>>
) {
    session.api.submitAiJob(session.token, prompt, template, lang, eventId)
    jobs.reload()
}
