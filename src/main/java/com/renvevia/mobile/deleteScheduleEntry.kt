package com.renvevia.mobile

import androidx.compose.runtime.MutableState
import com.renvevia.shared.ScheduleEntry

// Delete a schedule entry, then bump the change counter.
suspend fun deleteScheduleEntry(
    session: Session,
    entry: ScheduleEntry,
    segChanges: MutableState<Int>,
) {
    session.api.deleteSchedule(session.token, entry.id)
    // Bumped only after the delete returns; if it throws, the counter stays unchanged.
    segChanges.value = segChanges.value + 1
}
