/*
 * Plays the app's vibration patterns: a one-shot for notifications and a looping one for alarms
 * that runs until stopAlarm cancels it. Both choose the standard pattern when
 * Settings.tordevikVibe is off, the amplitude waveform when the vibrator supports amplitude, and
 * otherwise the on/off approximation built by onOff. vibrateForNotification first repeats the
 * system's own gating and stays still when notifications are off, the channel is blocked, Do Not
 * Disturb applies without bypass, or the ringer is silent.
 */
package ru.tordevik.app.reminder

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import kotlin.math.max
import ru.tordevik.app.data.Settings

object TordevikVibe {

    /**
     * TIMINGS and AMPLITUDES pair by index, seven entries each; amplitude 0 is a pause and 255 is
     * full strength.
     */
    private val TIMINGS = longArrayOf(60, 260, 60, 50, 90, 5, 20)
    private val AMPLITUDES = intArrayOf(76, 255, 0, 76, 127, 0, 102)
    /**
     * Without amplitudes, entries alternate off/on from an initial delay: 0 off, 250 on, 250 off,
     * 250 on.
     */
    private val STANDARD = longArrayOf(0, 250, 250, 250)
    private const val ALARM_GAP = 700L

    fun vibrateForNotification(context: Context, channelId: String) {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (!manager.areNotificationsEnabled()) return
        val channel = manager.getNotificationChannel(channelId)
        // Only an explicitly blocked channel stops vibration; a missing channel does not.
        if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) return
        if (manager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) {
            // Under an active DND filter, vibration continues only if the channel bypasses DND.
            if (channel?.canBypassDnd() != true) return
        }
        if (context.getSystemService(AudioManager::class.java).ringerMode == AudioManager.RINGER_MODE_SILENT) return
        Settings.init(context)
        val vibrator = vibrator(context)
        val effect = when {
            // Repeat index -1 plays the waveform once.
            !Settings.tordevikVibe -> VibrationEffect.createWaveform(STANDARD, -1)
            vibrator.hasAmplitudeControl() -> VibrationEffect.createWaveform(TIMINGS, AMPLITUDES, -1)
            else -> VibrationEffect.createWaveform(onOff(), -1)
        }
        vibrator.vibrate(
            effect,
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
    }

    fun startAlarm(context: Context) {
        Settings.init(context)
        // Alarm start and stop both go through the application context.
        val app = context.applicationContext
        val vibrator = vibrator(app)
        val timings: LongArray
        val amplitudes: IntArray?
        if (!Settings.tordevikVibe) {
            // Plain alarm pattern: 800 ms on, then 600 ms off, looping.
            timings = longArrayOf(0, 800, 600)
            amplitudes = null
        } else if (vibrator.hasAmplitudeControl()) {
            // A silent 700 ms step (amplitude 0) separates repeats of the loop.
            timings = TIMINGS + ALARM_GAP
            amplitudes = AMPLITUDES + 0
        } else {
            val base = onOff()
            // On/off arrays start with an off entry, so an even length ends on an on entry and one
            // appended value is an off gap; an odd length ends off, so a zero-length on is
            // inserted first to keep the alternation.
            timings = base + if (base.size % 2 == 0) longArrayOf(ALARM_GAP) else longArrayOf(0, ALARM_GAP)
            amplitudes = null
        }
        val effect =
            if (amplitudes != null) VibrationEffect.createWaveform(timings, amplitudes, 0)
            else VibrationEffect.createWaveform(timings, 0)
        vibrator.vibrate(
            effect,
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
        )
    }

    fun stopAlarm(context: Context) {
        vibrator(context.applicationContext).cancel()
    }

    private fun vibrator(context: Context): Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(VibratorManager::class.java).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }

    /**
     * Length in ms of one on/off slice used to imitate a partial amplitude.
     */
    private const val PWM_PERIOD = 14L

    // Approximates the amplitude pattern with on/off pulses for vibrators without amplitude control.
    private fun onOff(): LongArray {
        // Built as off/on alternation starting with a 0 ms off entry, matching createWaveform's
        // timing layout; pendingOn starts false for the same reason.
        val pattern = mutableListOf<Long>()
        var pendingOn = false
        fun push(ms: Long, on: Boolean) {
            if (ms <= 0) return
            // Consecutive pulses of the same state merge into the last entry, and zero-length ones
            // are skipped, so the alternation never breaks.
            if (on == pendingOn) pattern[pattern.lastIndex] += ms else {
                pattern.add(ms)
                pendingOn = on
            }
        }
        pattern.add(0L)
        for (i in TIMINGS.indices) {
            val total = TIMINGS[i]
            // Amplitudes at or above 95% play as solid on, zero as solid off, and anything between
            // is sliced.
            val ratio = AMPLITUDES[i] / 255f
            if (ratio <= 0f) {
                push(total, false)
            } else if (ratio >= 0.95f) {
                push(total, true)
            } else {
                var left = total
                while (left > 0) {
                    val period = minOf(PWM_PERIOD, left)
                    // The on part is at least 2 ms but never more than the time left. Example: 60
                    // ms at 76/255 gives four slices of 4 on and 10 off, then a final 4 ms slice
                    // of 2 on and 2 off.
                    val on = max(2L, (period * ratio).toLong()).coerceAtMost(left)
                    push(on, true)
                    val rest = minOf(period - on, left - on)
                    push(rest, false)
                    left -= on + rest
                }
            }
        }
        return pattern.toLongArray()
    }
}
