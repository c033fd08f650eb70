package ru.tordevik.app.capture

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import ru.tordevik.app.data.CaptureSource
import ru.tordevik.app.data.Prefs

/**
 * Плитка «Записать мысль» в быстрых настройках: нажатие начинает голосовую
 * запись, второе — останавливает и сохраняет её.
 */
class CaptureTileService : TileService() {

    override fun onTileAdded() {
        Prefs.setTileAdded(this, true)
    }

    override fun onTileRemoved() {
        Prefs.setTileAdded(this, false)
    }

    override fun onStartListening() {
        render()
    }

    override fun onClick() {
        CaptureVoiceService.start(this, CaptureSource.TILE)
    }

    /** The state comes from the service; it asks for a redraw when recording starts or ends. */
    private fun render() {
        val tile = qsTile ?: return
        val on = CaptureVoiceService.recording
        tile.state = if (on) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = if (on) "Остановить запись" else "Записать мысль"
        tile.updateTile()
    }
}
