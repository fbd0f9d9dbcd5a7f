package permission

import kotlin.coroutines.Continuation

/**
 * A permission request waiting for its answer: PermissionResultHandler resumes [continuation]
 * with true when the permission was granted, false when it was refused.
 */
class PermissionCallback(val continuation: Continuation<Boolean>)
