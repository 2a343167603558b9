/*
 * Builds CrashReport ProcessDetails records that describe Android processes. getSameUidProcesses
 * asks ActivityManager for the running processes, keeps those that share the app's uid, and marks
 * as default the one whose name matches the application's processName. getCurrentProcess picks the
 * entry whose pid equals this process's pid. If no entry matches, it builds a minimal record from
 * the pid and a name read from the platform. buildProcessDetails is the shared builder path, with
 * zero defaults for pid and importance.
 */
package diagnostics

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

import report.CrashReport

internal object ProcessInfoProvider {
    fun forProcess(
        processName: String,
        pid: Int,
        importance: Int
    ): CrashReport.Session.Event.App.ProcessDetails =
        buildProcessDetails(processName = processName, pid = pid, importance = importance, isCurrentProcess = false)

    fun buildProcessDetails(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        isCurrentProcess: Boolean = false
    ) = CrashReport.Session.Event.App.ProcessDetails.builder()
        .setProcessName(processName)
        .setPid(pid)
        .setImportance(importance)
        .setDefaultProcess(isCurrentProcess)
        .build()

    fun getSameUidProcesses(context: Context): List<CrashReport.Session.Event.App.ProcessDetails> {
        val uid = context.applicationInfo.uid
        val currentProcessName = context.applicationInfo.processName
        // A missing ActivityManager or a null process list yields an empty list rather than an
        // error, and null entries are dropped before the uid filter.
        return (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.runningAppProcesses
            .orEmpty()
            .filterNotNull()
            .filter { it.uid == uid }
            .map { runningProcess ->
                CrashReport.Session.Event.App.ProcessDetails.builder()
                    .setProcessName(runningProcess.processName)
                    .setPid(runningProcess.pid)
                    .setImportance(runningProcess.importance)
                    .setDefaultProcess(runningProcess.processName == currentProcessName)
                    .build()
            }
    }

    /**
     * In the fallback, importance is 0 and isCurrentProcess is false, so a process missing from
     * the ActivityManager list is never marked as the default process.
     */
    fun getCurrentProcess(context: Context): CrashReport.Session.Event.App.ProcessDetails =
        getSameUidProcesses(context = context)
            .firstOrNull { it.pid == Process.myPid() }
            ?: buildProcessDetails(
                processName = getProcessName(),
                pid = Process.myPid()
            )

    /**
     * API 33 and later use Process.myProcessName, API 28 to 32 use Application.getProcessName with
     * an empty fallback, and older releases get an empty name.
     */
    private fun getProcessName() = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> Process.myProcessName()
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> Application.getProcessName() ?: ""
        else -> ""
    }
}
