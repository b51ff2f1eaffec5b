/*
 * Runs an external mpv process as a video player embedded in an AWT canvas and controls it with
 * JSON commands over a per-process named pipe. open records the request, and once the canvas has a
 * native window handle, startAndLoad launches mpv with --wid and the pipe. A background thread
 * then waits for the pipe and calls loadRequestUrl, which sets headers, cache limits and track
 * defaults before issuing loadfile. A one-second monitor task polls mpv properties into the
 * Compose-observable PlayerState and drives recovery: startup-timeout fallbacks, live stall
 * reconnects, staged audio recovery and a rolling cache window for live timeshift. UI calls,
 * loader threads and the monitor share the fields, so the timing fields are volatile and
 * sendCommand is synchronized so that only one pipe exchange runs at a time.
 */
package uk.co.belvalin.desktop.player

import androidx.compose.runtime.mutableStateOf
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.awt.Canvas
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

class WindowsMpvPlayerEngine : MediaPlayerEngine {
    /**
     * Every setState replaces the whole PlayerState. Most callers copy the current value, so the
     * last writer among the UI, loader and monitor threads decides each field.
     */
    private val stateHolder = mutableStateOf(PlayerState())
    override val state: PlayerState
        get() = stateHolder.value

    private var surface:Canvas? = null
    /**
     * Native window handle of the attached canvas. While it is null, startAndLoad returns early
     * and open defers loading until attachSurface supplies a handle.
     */
    private var surfaceHandle:Long? = null
    private var process:Process? = null
    /**
     * Pipe path of the running mpv. destroyProcess clears it together with process, and
     * sendCommand then returns null at once.
     */
    private var ipcPipe:String? = null
    /**
     * Loader, fallback and seek loops compare this by identity (!==) and stop when open, stop or
     * close has replaced it.
     */
    private var currentRequest:PlaybackRequest? = null
    @Volatile
    private var playbackObservedForCurrentRequest = false
    @Volatile
    private var currentRequestLoadStartedAtMillis = 0L
    @Volatile
    private var currentFallbackIndex = 0
    @Volatile
    private var audioRecoveryStage = 0
    @Volatile
    private var currentLoadedUrl:String? = null
    @Volatile
    private var liveWindowStartSeconds:Double? = null
    @Volatile
    private var liveSeekEdgeSeconds:Double? = null
    @Volatile
    private var liveStallStartedAtMillis = 0L
    @Volatile
    private var liveRecoveryAttempts = 0
    @Volatile
    private var liveCacheBehindProfile:Boolean? = null
    private var closed = false
    /**
     * A single daemon thread, so polls never overlap and the executor does not keep the JVM alive.
     */
    private val monitor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "belvalin-mpv-monitor").apply { isDaemon = true }
    }

    init {
        // With fixed delay, the next poll starts one second after the previous one finishes. A
        // slow poll full of pipe round-trips therefore pushes later polls back instead of stacking
        // them.
        monitor.scheduleWithFixedDelay(::pollStateSafely, 1, 1, TimeUnit.SECONDS)
    }

    private fun setState(newState:PlayerState) {
        stateHolder.value = newState
    }

    override fun attachSurface(canvas:Canvas) {
        if (closed) return
        surface = canvas
        // Asks JNA for the canvas's native pointer. A non-displayable canvas, a thrown error or a
        // non-positive handle returns early, with surface set but surfaceHandle unchanged.
        val handle = runCatching {
            if (!canvas.isDisplayable) return@runCatching null
            Native.getComponentPointer(canvas)?.let(Pointer::nativeValue)
        }.getOrNull()?.takeIf { it > 0L } ?: return

        // Only recreate mpv when the native window handle actually changes.
        val previousHandle = this.surfaceHandle
        this.surfaceHandle = handle
        // mpv was bound to the old window by --wid at launch and cannot follow a new one. When the
        // handle changes from, say, 0x1A2 to 0x3B4 while mpv runs, mpv is killed here and
        // relaunched below.
        if (previousHandle != null && previousHandle != handle && process?.isAlive == true) {
            destroyProcess()
        }
        // Starts mpv only when a request is pending and no live process exists, for example when
        // open ran before any surface was attached.
        currentRequest?.let { request ->
            if (process?.isAlive != true) startAndLoad(request)
        }
    }

    override fun detachSurface(canvas:Canvas) {
        // The identity check keeps a stale canvas's detach from clearing a newer surface that was
        // attached in the meantime.
        if (surface === canvas) {
            surface = null
            surfaceHandle = null
            if (process?.isAlive == true && currentRequest != null) {
                // The native window is gone; mpv is restarted when a new surface is attached.
                destroyProcess()
                // Shown as LOADING because the next attachSurface relaunches mpv for
                // currentRequest.
                setState(state.copy(status = PlayerStatus.LOADING, error = null))
            }
        }
    }

    override fun open(request:PlaybackRequest) {
        if (closed) return
        currentRequest = request
        // Per-request counters and live tracking start fresh, so every fallback and recovery
        // budget is available again.
        playbackObservedForCurrentRequest = false
        currentRequestLoadStartedAtMillis = 0L
        currentFallbackIndex = 0
        audioRecoveryStage = 0
        currentLoadedUrl = null
        resetLiveTracking()
        // durationHintMs stands in until mpv reports a duration. Volume carries over from the
        // previous state.
        setState(PlayerState(status = PlayerStatus.LOADING, title = request.title, durationMs = request.durationHintMs ?: 0L, volume = state.volume, backend = "mpv"))
        if (surfaceHandle != null) startAndLoad(request)
    }

    override fun play() {
        // In rolling mode, resuming keeps the behind profile unless playback was at the live edge
        // and not paused.
        if (state.liveTimeshiftMode == LiveTimeshiftMode.ROLLING_MPEG_TS) {
            applyTimeshiftCacheProfile(behindOrPaused = !state.atLiveEdge || state.status == PlayerStatus.PAUSED)
        }
        // State changes only when sendCommand returned a reply. With no mpv it returns null, and
        // the status stays as it was.
        sendCommand(JSONArray().put("set_property").put("pause").put(false))?.let {
            setState(state.copy(status = PlayerStatus.PLAYING, error = null))
        }
    }
    override fun pause() {
        if (state.liveTimeshiftMode == LiveTimeshiftMode.ROLLING_MPEG_TS) {
            // A paused live stream keeps arriving, so the behind profile gives most of the 512 MiB
            // budget to forward buffering.
            applyTimeshiftCacheProfile(behindOrPaused = true)
        }
        sendCommand(JSONArray().put("set_property").put("pause").put(true))?.let {
            setState(state.copy(status = PlayerStatus.PAUSED, error = null))
        }
    }

    override fun seekBy(deltaMs:Long) {
        // Live seeks are clamped to the cached window. For example, a position of 100 s, a delta
        // of -30000 ms and a window of 80..180 give a target of 70, which is clamped to 80.
        val activeRequest = currentRequest ?: return
        if (activeRequest.isLive) {
            if (!activeRequest.enableLiveTimeshift || !state.timeshiftAvailable) return
            val current = state.positionMs.toDouble() / 1000.0
            val start = liveWindowStartSeconds ?: return
            val edge = liveSeekEdgeSeconds ?: return
            val target = (current + deltaMs.toDouble() / 1000.0).coerceIn(start, edge)
            seekLiveAbsolute(target)
        } else {
            // VOD seeks go straight to mpv as a relative exact seek in seconds.
            sendCommand(JSONArray().put("seek").put(deltaMs.toDouble() / 1000.0).put("relative+exact"))
        }
    }

    override fun seekTo(positionMs:Long) {
        val activeRequest = currentRequest ?: return
        if (activeRequest.isLive) {
            if (!activeRequest.enableLiveTimeshift || !state.timeshiftAvailable) return
            val start = liveWindowStartSeconds ?: return
            val edge = liveSeekEdgeSeconds ?: return
            seekLiveAbsolute((positionMs.toDouble() / 1000.0).coerceIn(start, edge))
        } else {
            // Negative positions are clamped to 0 before converting to seconds.
            sendCommand(JSONArray().put("seek").put(positionMs.coerceAtLeast(0L).toDouble() / 1000.0).put("absolute+exact"))
        }
    }

    override fun goLive() {
        // Unpauses, switches to the edge cache profile and seeks to the seek edge. The state is
        // set optimistically, and the next poll overwrites it with measured values.
        val activeRequest = currentRequest ?: return
        if (!activeRequest.isLive || !activeRequest.enableLiveTimeshift) return
        val edge = liveSeekEdgeSeconds ?: return
        sendCommand(JSONArray().put("set_property").put("pause").put(false))
        applyTimeshiftCacheProfile(behindOrPaused = false)
        seekLiveAbsolute(edge)
        setState(state.copy(status = PlayerStatus.PLAYING, behindLiveMs = 0L, atLiveEdge = true))
    }

    private fun seekLiveAbsolute(targetSeconds:Double) {
        if (state.liveTimeshiftMode == LiveTimeshiftMode.ROLLING_MPEG_TS) {
            // A target more than 2.5 s before the edge counts as behind. For example, with an edge
            // of 300 and a target of 297, the gap is 3 > 2.5, so the behind profile is used.
            val behind = liveSeekEdgeSeconds?.let { it - targetSeconds > LIVE_EDGE_THRESHOLD_SECONDS } == true
            applyTimeshiftCacheProfile(behindOrPaused = behind)
        }
        sendCommand(JSONArray().put("seek").put(targetSeconds).put("absolute+exact"))
    }

    override fun stop() {
        // currentRequest is cleared before destroying mpv so loader and retry loops notice the
        // change and stop. Only the volume survives into the fresh state.
        currentRequest = null
        currentRequestLoadStartedAtMillis = 0L
        currentFallbackIndex = 0
        audioRecoveryStage = 0
        currentLoadedUrl = null
        resetLiveTracking()
        destroyProcess()
        setState(PlayerState(volume = state.volume))
    }

    override fun setVolume(volume:Float) {
        // The 0..1 volume is mapped to mpv's 0..100. State is updated even without mpv, and
        // loadRequestUrl re-sends state.volume after each load.
        val clamped = volume.coerceIn(0f, 1f)
        sendCommand(JSONArray().put("set_property").put("volume").put(clamped.toDouble() * 100.0))
        setState(state.copy(volume = clamped))
    }

    override fun setVideoDisplayMode(mode:VideoDisplayMode) {
        // FIT keeps the aspect ratio without cropping, ZOOM keeps it and crops to fill with
        // panscan 1.0, and STRETCH disables keepaspect. loadRequestUrl reapplies the stored mode
        // after every load.
        when (mode) {
            VideoDisplayMode.FIT -> {
                sendCommand(JSONArray().put("set_property").put("keepaspect").put(true))
                sendCommand(JSONArray().put("set_property").put("panscan").put(0.0))
            }
            VideoDisplayMode.ZOOM -> {
                sendCommand(JSONArray().put("set_property").put("keepaspect").put(true))
                sendCommand(JSONArray().put("set_property").put("panscan").put(1.0))
            }
            VideoDisplayMode.STRETCH -> {
                sendCommand(JSONArray().put("set_property").put("panscan").put(0.0))
                sendCommand(JSONArray().put("set_property").put("keepaspect").put(false))
            }
        }
        setState(state.copy(videoDisplayMode = mode))
    }

    override fun selectAudioTrack(id:Int) {
        sendCommand(JSONArray().put("set_property").put("aid").put(id))
    }

    override fun selectSubtitleTrack(id:Int?) {
        // A null id is sent as "no", which turns subtitles off.
        sendCommand(JSONArray().put("set_property").put("sid").put(id ?: "no"))
    }

    override fun close() {
        // Runs once. shutdownNow interrupts a poll in progress, and afterwards attachSurface, open
        // and startAndLoad return early.
        if (closed) return
        closed = true
        currentRequest = null
        currentRequestLoadStartedAtMillis = 0L
        currentFallbackIndex = 0
        audioRecoveryStage = 0
        currentLoadedUrl = null
        resetLiveTracking()
        destroyProcess()
        monitor.shutdownNow()
        setState(PlayerState())
    }

    /**
     * Reuses a live mpv when there is one, otherwise spawns a new one. It then loads the request
     * on a separate thread.
     */
    private fun startAndLoad(request:PlaybackRequest) {
        if (closed) return
        val handle = surfaceHandle ?: return

        val mpv = MpvLocator.findExecutable()
        if (mpv == null) {
            setState(state.copy(status = PlayerStatus.ERROR, error = "mpv.exe was not found. Put mpv.exe in tools\\mpv, add mpv to PATH, or set BELVALIN_MPV_PATH."))
            return
        }

        if (process?.isAlive != true) {
            // The JVM pid plus nanoTime keeps pipe names distinct across engines and relaunches.
            val pipeName = """\\.\pipe\mediahub-mpv-${ProcessHandle.current().pid()}-${System.nanoTime()}"""
            ipcPipe = pipeName
            // --idle keeps mpv alive with no file so loadfile can replace media. --keep-open holds
            // the last frame so eof-reached can be observed. The trailing comma in --ao lets mpv
            // fall back to other audio outputs when wasapi fails.
            val args = mutableListOf(
                mpv.toString(),
                "--no-config",
                "--idle=yes",
                "--force-window=yes",
                // Embed mpv's video output in the AWT canvas.
                "--wid=$handle",
                "--input-ipc-server=$pipeName",
                "--osc=no",
                "--osd-level=0",
                "--input-default-bindings=no",
                "--input-cursor=no",
                "--terminal=no",
                "--keep-open=yes",
                "--hwdec=auto-safe",
                "--cache=yes",
                "--cache-secs=20",
                "--ao=wasapi,",
                "--audio-exclusive=no",
                "--audio-channels=auto-safe",
                "--ad-lavc-downmix=yes",
                "--audio-client-name=BelvaLin",
                "--user-agent=BelvaLin-Desktop/0.3.0-beta"
            )
            try {
                // Merging stderr into stdout lets the single drain thread below empty both.
                val builtProcess = ProcessBuilder(args)
                    .redirectErrorStream(true)
                    .start()
                process = builtProcess
                thread(name = "belvalin-mpv-log", isDaemon = true) {
                    // Drain mpv's output so the process never blocks on a full pipe.
                    builtProcess.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                        lines.forEach { _ -> }
                    }
                }
            } catch (t:Throwable) {
                // On failure, process stays null and the error shows the exception message or
                // class name.
                setState(state.copy(status = PlayerStatus.ERROR, error = "BelvaLin could not start mpv: ${t.message ?: t::class.java.simpleName}"))
                process = null
                return
            }
        }

        val builtProcess = process ?: return
        if (!builtProcess.isAlive) return
        // Loading runs off the caller's thread because waitForIpc can take up to 40 rounds with a
        // 75 ms pause each.
        thread(name = "belvalin-mpv-load", isDaemon = true) {
            if (!waitForIpc()) {
                setState(state.copy(status = PlayerStatus.ERROR, error = "mpv started but its control pipe did not become ready."))
                return@thread
            }
            loadRequestUrl(request, request.url)
        }
    }

    private fun loadRequestUrl(request:PlaybackRequest, url:String) {
        // Abandons the load when closed or when another request has replaced this one.
        if (closed || currentRequest !== request) return
        if (request.headers.isNotEmpty()) {
            // Headers become "Key: Value" pairs joined by commas. The empty-string branch clears
            // headers left by a previous request on the reused mpv.
            val headerString = request.headers.entries.joinToString(",") { "${it.key}: ${it.value}" }
            sendCommand(JSONArray().put("set_property").put("http-header-fields").put(headerString))
        } else {
            sendCommand(JSONArray().put("set_property").put("http-header-fields").put(""))
        }

        currentLoadedUrl = url
        // Cache limits are set before loadfile so the new demuxer starts with them.
        configureCacheForRequest(request, url)
        liveStallStartedAtMillis = 0L
        // Reset track and channel selection before loading the new URL.
        sendCommand(JSONArray().put("set_property").put("aid").put("auto"))
        sendCommand(JSONArray().put("set_property").put("sid").put("auto"))
        sendCommand(JSONArray().put("set_property").put("audio-channels").put("auto-safe"))
        sendCommand(JSONArray().put("set_property").put("pause").put(false))
        playbackObservedForCurrentRequest = false
        audioRecoveryStage = 0
        // The startup timeout and the audio recovery thresholds in the poller are measured from
        // this moment.
        currentRequestLoadStartedAtMillis = System.currentTimeMillis()
        // Timeshift fields are reset here. The poller fills them in once mpv reports a cache
        // window.
        setState(state.copy(status = PlayerStatus.LOADING, error = null, liveTimeshiftMode = timeshiftModeFor(request, url), timeshiftAvailable = false, timeshiftHistoryMs = 0L, behindLiveMs = 0L, atLiveEdge = true, buffering = false))
        sendCommand(JSONArray().put("loadfile").put(url).put("replace"))

        // Wait until mpv reports a duration or position before seeking,
        // retrying the seek periodically meanwhile.
        if (request.startPositionMs > 0L && !request.isLive) {
            var seekApplied = false
            for (attempt in 0 until 24) {
                if (currentRequest !== request) return
                Thread.sleep(150L)
                val duration = (queryProperty("duration") as? Number)?.toDouble() ?: 0.0
                val position = (queryProperty("time-pos") as? Number)?.toDouble()
                if (duration > 0.0 || position != null) {
                    seekTo(request.startPositionMs)
                    seekApplied = true
                    break
                }
                if (attempt == 4 || attempt == 9 || attempt == 14 || attempt == 19) seekTo(request.startPositionMs)
            }
            if (!seekApplied) seekTo(request.startPositionMs)
        }

        // Pushes the stored volume and display mode to mpv, including values set while no process
        // was running.
        sendCommand(JSONArray().put("set_property").put("volume").put(state.volume.toDouble() * 100.0))
        setVideoDisplayMode(state.videoDisplayMode)
    }

    private fun timeshiftModeFor(request:PlaybackRequest, url:String): LiveTimeshiftMode = when {
        !request.isLive || !request.enableLiveTimeshift -> LiveTimeshiftMode.NONE
        url.substringBefore('?').lowercase().endsWith(".m3u8") -> LiveTimeshiftMode.NATIVE_HLS
        else -> LiveTimeshiftMode.ROLLING_MPEG_TS
    }

    private fun configureCacheForRequest(request:PlaybackRequest, url:String) {
        when (timeshiftModeFor(request, url)) {
            // Rolling mode keeps up to 600 s of live history. A seekable demuxer cache plus
            // force-seekable let mpv seek inside it, and the donate-buffer setting stops the back
            // buffer from being lent to forward reading.
            LiveTimeshiftMode.ROLLING_MPEG_TS -> {
                setMpvProperty("cache", "yes")
                setMpvProperty("cache-secs", LIVE_TIMESHIFT_MAX_SECONDS)
                applyTimeshiftCacheProfile(behindOrPaused = false, force = true)
                setMpvProperty("demuxer-donate-buffer", false)
                setMpvProperty("demuxer-seekable-cache", "yes")
                setMpvProperty("force-seekable", true)
            }
            // HLS gets 128 MiB each way, and seekability is left to mpv's own handling.
            LiveTimeshiftMode.NATIVE_HLS -> {
                setMpvProperty("cache", "yes")
                setMpvProperty("cache-secs", 20.0)
                setMpvProperty("demuxer-max-bytes", 128L * 1024L * 1024L)
                setMpvProperty("demuxer-max-back-bytes", 128L * 1024L * 1024L)
                setMpvProperty("demuxer-donate-buffer", true)
                setMpvProperty("demuxer-seekable-cache", "auto")
                setMpvProperty("force-seekable", false)
            }
            // VOD and non-timeshift live get 128 MiB forward and 32 MiB back.
            LiveTimeshiftMode.NONE -> {
                setMpvProperty("cache", "yes")
                setMpvProperty("cache-secs", 20.0)
                setMpvProperty("demuxer-max-bytes", 128L * 1024L * 1024L)
                setMpvProperty("demuxer-max-back-bytes", 32L * 1024L * 1024L)
                setMpvProperty("demuxer-donate-buffer", true)
                setMpvProperty("demuxer-seekable-cache", "auto")
                setMpvProperty("force-seekable", false)
            }
        }
    }

    /**
     * Skips the pipe traffic when the split is unchanged. force is used on load because the other
     * modes' branches and earlier loads may have overwritten the demuxer limits.
     */
    private fun applyTimeshiftCacheProfile(behindOrPaused:Boolean, force:Boolean = false) {
        if (!force && liveCacheBehindProfile == behindOrPaused) return
        liveCacheBehindProfile = behindOrPaused
        // The total stays at 512 MiB. Behind uses 448 MiB forward and 64 MiB back, and at edge
        // uses 32 MiB forward and 480 MiB back.
        if (behindOrPaused) {
            setMpvProperty("demuxer-max-bytes", LIVE_BEHIND_FORWARD_BYTES)
            setMpvProperty("demuxer-max-back-bytes", LIVE_BEHIND_BACK_BYTES)
        } else {
            setMpvProperty("demuxer-max-bytes", LIVE_EDGE_FORWARD_BYTES)
            setMpvProperty("demuxer-max-back-bytes", LIVE_EDGE_BACK_BYTES)
        }
    }

    private fun setMpvProperty(name:String, value:Any) {
        sendCommand(JSONArray().put("set_property").put(name).put(value))
    }

    private fun resetLiveTracking() {
        liveWindowStartSeconds = null
        liveSeekEdgeSeconds = null
        liveStallStartedAtMillis = 0L
        liveRecoveryAttempts = 0
        liveCacheBehindProfile = null
    }

    /**
     * Picks the valid range with the greatest end. For example, ranges [0,50] and [120,900] select
     * 120..900, and start becomes max(120, 900−600) = 300. With cache-end 905 and position 890,
     * the display edge is 905.
     */
    private fun cachedLiveWindow(cacheState:JSONObject?, position:Double?): CachedLiveWindow? {
        cacheState ?: return null
        val ranges = cacheState.optJSONArray("seekable-ranges") ?: return null
        var bestStart:Double? = null
        var bestEnd:Double? = null
        for (i in 0 until ranges.length()) {
            val range = ranges.optJSONObject(i) ?: continue
            val start = range.optDouble("start", Double.NaN)
            val end = range.optDouble("end", Double.NaN)
            if (!start.isFinite() || !end.isFinite() || end <= start) continue
            if (bestEnd == null || end > bestEnd) { bestStart = start; bestEnd = end }
        }
        val start = bestStart ?: return null
        val seekEdge = bestEnd ?: return null
        val cacheEnd = cacheState.optDouble("cache-end", Double.NaN).takeIf { it.isFinite() }
        // cache-end is the buffered download frontier. It only widens the
        // displayed edge; seeks stay within the seekable range.
        val displayEdge = maxOf(seekEdge, cacheEnd ?: seekEdge, position ?: seekEdge)
        val visibleStart = start.coerceAtLeast(seekEdge - LIVE_TIMESHIFT_MAX_SECONDS)
        // Returns null when clamping leaves an empty window.
        if (seekEdge <= visibleStart) return null
        return CachedLiveWindow(visibleStart, seekEdge, displayEdge)
    }

    /**
     * Returns false when there is no request or the fallbacks are used up. Otherwise it advances
     * the index, posts a notice and loads on a new thread, because loadRequestUrl may sleep. A
     * true result tells the poller to end this poll.
     */
    private fun activateNextRequestFallback(reason:String):Boolean {
        val request = currentRequest ?: return false
        val fallback = request.fallbackUrls.getOrNull(currentFallbackIndex) ?: return false
        currentFallbackIndex += 1
        val label = if (request.isLive) "Alternate Live TV transport" else "Compatibility fallback"
        setState(state.copy(status = PlayerStatus.LOADING, error = null, notice = "$label • $reason"))
        thread(name = "belvalin-mpv-fallback", isDaemon = true) {
            loadRequestUrl(request, fallback)
        }
        return true
    }

    /**
     * Up to 40 single-attempt probes 75 ms apart, stopping early if mpv exits. A probe that gets
     * through only via sendCommand's write-only path also returns "success", so that counts as
     * ready too.
     */
    private fun waitForIpc():Boolean {
        repeat(40) {
            if (process?.isAlive != true) return false
            val response = sendCommand(JSONArray().put("get_property").put("mpv-version"), retries = 1, sleepBetweenRetriesMs = 0L)
            if (response?.optString("error") == "success") return true
            Thread.sleep(75)
        }
        return false
    }

    /**
     * runCatching keeps any exception inside this poll. A scheduled task that throws would
     * otherwise be cancelled, and polling would stop for good.
     */
    private fun pollStateSafely() {
        if (closed || process?.isAlive != true || currentRequest == null) return
        runCatching {
            val paused = queryProperty("pause") as? Boolean
            val positionSeconds = (queryProperty("time-pos") as? Number)?.toDouble()
            val rawDurationSeconds = (queryProperty("duration") as? Number)?.toDouble()
            // The hint supplies the duration when mpv has none, while rawDurationSeconds keeps the
            // measured value for the startup checks.
            val durationSeconds = rawDurationSeconds ?: currentRequest?.durationHintMs?.toDouble()?.div(1000.0)
            val coreIdle = queryProperty("core-idle") as? Boolean
            val eofReached = queryProperty("eof-reached") as? Boolean

            if (coreIdle != true && (positionSeconds != null || rawDurationSeconds != null)) {
                playbackObservedForCurrentRequest = true
            }

            val startupTimeout = currentRequest?.startupTimeoutMs
            // Fires only if playback was never observed, a positive timeout exists, a load has
            // started, and mpv is still idle with no position or duration once the timeout has
            // elapsed. For example, with a 15000 ms timeout, mpv still idle at load+15 s triggers
            // a fallback, or an error if no fallback is left.
            if (
                !playbackObservedForCurrentRequest &&
                startupTimeout != null &&
                startupTimeout > 0L &&
                currentRequestLoadStartedAtMillis > 0L &&
                coreIdle == true &&
                positionSeconds == null &&
                rawDurationSeconds == null &&
                System.currentTimeMillis() - currentRequestLoadStartedAtMillis >= startupTimeout
            ) {
                if (activateNextRequestFallback("primary stream did not start")) return@runCatching
                setState(state.copy(
                    status = PlayerStatus.ERROR,
                    error = if (currentRequest?.isLive == true) "Live TV playback did not start using the available transports." else "Direct playback did not start. BelvaLin can try the server fallback."
                ))
                return@runCatching
            }
            // When track-list cannot be read, parseTracks keeps the previous tracks.
            val tracks = parseTracks(queryProperty("track-list") as? JSONArray)
            val videoCodec = queryProperty("video-codec")?.toString()?.takeIf { it.isNotBlank() }
            val audioCodec = queryProperty("audio-codec")?.toString()?.takeIf { it.isNotBlank() }
            val audioOutParams = queryProperty("audio-out-params") as? JSONObject
            // Prefers the readable hr-channels layout and falls back to the raw channels string.
            val audioChannels = audioOutParams?.optString("hr-channels")?.takeIf { it.isNotBlank() }
                ?: audioOutParams?.optString("channels")?.takeIf { it.isNotBlank() }
            // "no" means software decoding, which is reported as null.
            val hardwareDecoder = queryProperty("hwdec-current")?.toString()?.takeIf { it.isNotBlank() && it != "no" }
            val videoWidth = (queryProperty("width") as? Number)?.toInt()
            val videoHeight = (queryProperty("height") as? Number)?.toInt()
            val pausedForCache = queryProperty("paused-for-cache") as? Boolean ?: false
            // demuxer-cache-state is only read for live requests with timeshift enabled, so no
            // other request ever gets a window.
            val cacheState = if (currentRequest?.isLive == true && currentRequest?.enableLiveTimeshift == true) {
                queryProperty("demuxer-cache-state") as? JSONObject
            } else {
                null
            }
            val cachedWindow = cachedLiveWindow(cacheState, positionSeconds)
            // Stores the seek bounds for seekBy, seekTo and goLive. In rolling mode, being paused
            // or more than 2.5 s behind the display edge selects the behind profile.
            cachedWindow?.let { window ->
                liveWindowStartSeconds = window.startSeconds
                liveSeekEdgeSeconds = window.seekEdgeSeconds
                val loadedUrl = currentLoadedUrl ?: currentRequest!!.url
                if (timeshiftModeFor(currentRequest!!, loadedUrl) == LiveTimeshiftMode.ROLLING_MPEG_TS) {
                    val behind = positionSeconds != null && window.displayEdgeSeconds - positionSeconds > LIVE_EDGE_THRESHOLD_SECONDS
                    applyTimeshiftCacheProfile(behindOrPaused = paused == true || behind)
                }
            }
            val nowMillis = System.currentTimeMillis()
            // A stall counts only after playback was seen, on live, while not user-paused. For
            // example, a stall first seen at t=0 triggers reconnect 1 of the same URL at 12 s, and
            // a second 12 s stall uses a fallback if one is left.
            val liveBuffering = playbackObservedForCurrentRequest &&
                currentRequest?.isLive == true &&
                paused != true &&
                pausedForCache
            if (liveBuffering) {
                if (liveStallStartedAtMillis == 0L) liveStallStartedAtMillis = nowMillis
                if (nowMillis - liveStallStartedAtMillis >= LIVE_STALL_RECOVERY_MS) {
                    liveRecoveryAttempts += 1
                    liveStallStartedAtMillis = 0L
                    val request = currentRequest ?: return@runCatching
                    if (liveRecoveryAttempts == 2 && activateNextRequestFallback("stream recovery")) return@runCatching
                    val loadedUrl = currentLoadedUrl ?: request.url
                    setState(state.copy(status = PlayerStatus.LOADING, error = null, notice = "Live TV recovery • reconnect $liveRecoveryAttempts"))
                    thread(name = "belvalin-live-recovery", isDaemon = true) {
                        loadRequestUrl(request, loadedUrl)
                    }
                    return@runCatching
                }
            } else {
                // The attempt count resets only after 30 s since the last load, and every
                // reconnect restarts that clock.
                liveStallStartedAtMillis = 0L
                if (
                    playbackObservedForCurrentRequest &&
                    currentRequest?.isLive == true &&
                    currentRequestLoadStartedAtMillis > 0L &&
                    nowMillis - currentRequestLoadStartedAtMillis >= LIVE_RECOVERY_RESET_MS
                ) {
                    liveRecoveryAttempts = 0
                }
            }

            val elapsedAfterLoad = if (currentRequestLoadStartedAtMillis > 0L) {
                System.currentTimeMillis() - currentRequestLoadStartedAtMillis
            } else {
                0L
            }

            // After 7 s of observed live playback with no audio track, stage 3 is set and a
            // fallback is tried. Stage 3 also ends the staged recovery below, since no branch
            // matches it.
            val audioTracks = tracks.filter { it.type == PlayerTrackType.AUDIO }
            // A missing audio track only counts once playback has been observed for a while.
            if (
                playbackObservedForCurrentRequest &&
                currentRequest?.isLive == true &&
                audioTracks.isEmpty() &&
                elapsedAfterLoad >= 7000L &&
                audioRecoveryStage < 3
            ) {
                audioRecoveryStage = 3
                if (activateNextRequestFallback("no audio track detected")) return@runCatching
            }

            // An audio track exists but mpv has no output parameters or codec. Stage 0 re-selects
            // auto at 3 s, stage 1 re-selects the selected or first track with forced stereo at
            // 5.5 s, and live streams try a fallback at 8.5 s, while VOD stays at stage 2.
            val audioNeedsRecovery = audioTracks.isNotEmpty() && (audioOutParams == null || audioCodec == null)
            if (playbackObservedForCurrentRequest && audioNeedsRecovery) {
                if (audioRecoveryStage == 0 && elapsedAfterLoad >= 3000L) {
                    sendCommand(JSONArray().put("set_property").put("aid").put("auto"))
                    audioRecoveryStage = 1
                } else if (audioRecoveryStage == 1 && elapsedAfterLoad >= 5500L) {
                    val current = audioTracks.firstOrNull { it.selected } ?: audioTracks.firstOrNull()
                    current?.id?.let { sendCommand(JSONArray().put("set_property").put("aid").put(it)) }
                    sendCommand(JSONArray().put("set_property").put("audio-channels").put("stereo"))
                    audioRecoveryStage = 2
                    setState(state.copy(notice = "Audio compatibility • stereo downmix"))
                } else if (audioRecoveryStage == 2 && elapsedAfterLoad >= 8500L) {
                    if (currentRequest?.isLive == true) {
                        audioRecoveryStage = 3
                        if (activateNextRequestFallback("audio compatibility")) return@runCatching
                    }
                }
            }

            // Within 0.35 s of the duration counts as the end. For example, with a duration of
            // 120.0, a position of 119.7 satisfies 119.7 >= 119.65.
            val playbackReachedEnd = playbackObservedForCurrentRequest &&
                currentRequest?.isLive != true &&
                (durationSeconds ?: 0.0) > 0.0 &&
                (positionSeconds ?: 0.0) >= ((durationSeconds ?: 0.0) - 0.35).coerceAtLeast(0.0)

            val playbackEnded = playbackObservedForCurrentRequest &&
                currentRequest?.isLive != true &&
                (durationSeconds ?: 0.0) > 0.0 && (eofReached == true || playbackReachedEnd)

            val nextStatus = when {
                playbackEnded -> PlayerStatus.ENDED
                paused == true -> PlayerStatus.PAUSED
                else -> PlayerStatus.PLAYING
            }
            // Once ended, the position shown is at least the duration, so progress reads as
            // complete.
            val displayPositionSeconds = if (playbackEnded && (durationSeconds ?: 0.0) > 0.0) {
                max(positionSeconds ?: 0.0, durationSeconds ?: 0.0)
            } else {
                positionSeconds ?: 0.0
            }
            val nextPositionMs = (displayPositionSeconds * 1000.0).roundToLong().coerceAtLeast(0L)
            val nextDurationMs = ((durationSeconds ?: 0.0) * 1000.0).roundToLong().coerceAtLeast(0L)
            val loadedUrl = currentLoadedUrl ?: currentRequest?.url
            // The mode is NONE unless timeshift is enabled, and it otherwise follows the loaded
            // URL rather than the primary one.
            val nextMode = if (currentRequest?.enableLiveTimeshift == true) timeshiftModeFor(currentRequest!!, loadedUrl ?: currentRequest!!.url) else LiveTimeshiftMode.NONE
            // Timeshift counts as available only when the window spans at least 2 s.
            val nextAvailable = cachedWindow?.let { it.seekEdgeSeconds - it.startSeconds >= 2.0 } == true
            val nextWindowMs = cachedWindow
                ?.let { ((it.seekEdgeSeconds - it.startSeconds) * 1000.0).roundToLong().coerceAtLeast(0L) }
                ?: 0L
            // Behind-live time is measured from the display edge. For example, an edge of 905 and
            // a position of 890 give 15000 ms and atLiveEdge false, since 15 > 2.5. Without a
            // window, both fall back to 0 and true.
            val nextBehindMs = cachedWindow
                ?.let { ((it.displayEdgeSeconds - (positionSeconds ?: it.displayEdgeSeconds)).coerceAtLeast(0.0) * 1000.0).roundToLong() }
                ?: 0L
            val nextAtEdge = cachedWindow?.let { it.displayEdgeSeconds - (positionSeconds ?: it.displayEdgeSeconds) <= LIVE_EDGE_THRESHOLD_SECONDS } ?: true
            // Each completed poll clears error. The notice is carried through unchanged by copy.
            setState(state.copy(
                status = nextStatus,
                positionMs = nextPositionMs,
                durationMs = nextDurationMs,
                error = null,
                tracks = tracks,
                videoCodec = videoCodec,
                audioCodec = audioCodec,
                videoWidth = videoWidth,
                videoHeight = videoHeight,
                audioOutputChannels = audioChannels,
                hardwareDecoder = hardwareDecoder,
                liveTimeshiftMode = nextMode,
                timeshiftAvailable = nextAvailable,
                timeshiftHistoryMs = nextWindowMs,
                behindLiveMs = nextBehindMs,
                atLiveEdge = nextAtEdge,
                buffering = pausedForCache
            ))
        }
    }

    /**
     * Only audio and sub entries with a non-negative id are kept, and video tracks are skipped. A
     * null array returns the tracks already in state.
     */
    private fun parseTracks(array:JSONArray?): List<PlayerTrack> {
        array ?: return state.tracks
        val result = mutableListOf<PlayerTrack>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val type = when (obj.optString("type")) {
                "audio" -> PlayerTrackType.AUDIO
                "sub" -> PlayerTrackType.SUBTITLE
                else -> continue
            }
            val id = obj.optInt("id", -1)
            if (id >= 0) {
                result.add(PlayerTrack(
                    id = id,
                    type = type,
                    title = obj.optString("title").takeIf { it.isNotBlank() },
                    language = obj.optString("lang").takeIf { it.isNotBlank() },
                    selected = obj.optBoolean("selected", false),
                ))
            }
        }
        return result
    }

    /**
     * Makes a single attempt and returns null on no pipe, failure or an error reply. A synthetic
     * success from the write-only path has no data, so it also yields null.
     */
    private fun queryProperty(name:String): Any? {
        val response = sendCommand(JSONArray().put("get_property").put(name), retries = 1) ?: return null
        if (response.optString("error") != "success") return null
        return response.opt("data")
    }

    /**
     * Synchronized so one request and reply pair uses the pipe at a time. Each attempt opens the
     * pipe read-write, writes one JSON line and reads one reply line.
     */
    @Synchronized
    private fun sendCommand(command:JSONArray, retries:Int = 4, sleepBetweenRetriesMs:Long = 50L): JSONObject? {
        val pipe = ipcPipe ?: return null
        repeat(retries.coerceAtLeast(1)) { attempt ->
            var written = false
            try {
                RandomAccessFile(pipe, "rw").use { file ->
                    val payload = JSONObject().put("command", command).toString() + "\n"
                    file.write(payload.toByteArray(StandardCharsets.UTF_8))
                    written = true
                    // An ended reply stream returns null at once, without retrying.
                    val response = file.readLine() ?: return null
                    return JSONObject(response)
                }
            } catch (duplexError:Throwable) {
                // A command already written is not sent again; with no reply to read, success is
                // assumed, as it is through the write-only handle that the other failures fall back to.
                if (written) return JSONObject().put("error", "success")
                try {
                    val payload = JSONObject().put("command", command).toString() + "\n"
                    FileOutputStream(pipe).use { output ->
                        output.write(payload.toByteArray(StandardCharsets.UTF_8))
                        output.flush()
                    }
                    return JSONObject().put("error", "success")
                } catch (writeError:Throwable) {
                    // No sleep follows the final attempt, and a zero delay disables sleeping
                    // entirely.
                    if (attempt < retries - 1 && sleepBetweenRetriesMs > 0L) Thread.sleep(sleepBetweenRetriesMs)
                }
            }
        }
        return null
    }

    private fun destroyProcess() {
        // Fields are cleared first so new commands stop targeting the old pipe. mpv then gets a
        // normal terminate, 500 ms to exit, and after that a forced kill.
        val oldProcess = process
        process = null
        ipcPipe = null
        if (oldProcess != null) {
            runCatching { oldProcess.destroy() }
            runCatching { if (!oldProcess.waitFor(500, TimeUnit.MILLISECONDS)) oldProcess.destroyForcibly() }
        }
    }

    /**
     * Times are in mpv seconds. seekEdgeSeconds bounds seeks, and displayEdgeSeconds is never
     * below it and is used for behind-live figures.
     */
    private data class CachedLiveWindow(val startSeconds:Double, val seekEdgeSeconds:Double, val displayEdgeSeconds:Double)

    companion object {
        /**
         * Up to 10 minutes of live history, held within a 512 MiB demuxer budget split by the two
         * profiles.
         */
        private const val LIVE_TIMESHIFT_MAX_SECONDS = 600.0
        private const val LIVE_TIMESHIFT_TOTAL_BYTES = 512L * 1024L * 1024L
        private const val LIVE_EDGE_FORWARD_BYTES = 32L * 1024L * 1024L
        private const val LIVE_EDGE_BACK_BYTES = LIVE_TIMESHIFT_TOTAL_BYTES - LIVE_EDGE_FORWARD_BYTES
        private const val LIVE_BEHIND_BACK_BYTES = 64L * 1024L * 1024L
        private const val LIVE_BEHIND_FORWARD_BYTES = LIVE_TIMESHIFT_TOTAL_BYTES - LIVE_BEHIND_BACK_BYTES
        /**
         * A gap of up to 2.5 s from the edge still counts as live, a 12 s stall triggers a
         * reconnect, and the reconnect count resets 30 s after a load.
         */
        private const val LIVE_EDGE_THRESHOLD_SECONDS = 2.5
        private const val LIVE_STALL_RECOVERY_MS = 12_000L
        private const val LIVE_RECOVERY_RESET_MS = 30_000L
    }
}
