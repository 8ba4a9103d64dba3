/*
 * Renders one LiveKit participant as a Groupie list tile, showing their name, initial, speaking
 * and mute icons, a highlight while speaking, and their video. bind creates a main-thread
 * coroutine scope and starts several collectors on the participant's observable properties, and
 * each collector writes straight into the view binding. Video and its mute state follow one chosen
 * video publication through flatMapLatest chains. boundVideoTrack records which track feeds the
 * renderer, so a track swap detaches the old one first. unbind cancels the scope before detaching
 * the renderer, so no collector can reattach a track afterwards.
 */
package io.syretix.android

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import com.mikepenz.iconics.IconicsColor
import com.mikepenz.iconics.utils.icon
import com.mikepenz.iconics.utils.backgroundColor
import com.mikepenz.iconics.utils.color
import com.xwray.groupie.viewbinding.BindableItem
import com.xwray.groupie.viewbinding.GroupieViewHolder
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.util.flow
import io.syretix.android.databinding.ParticipantItemBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import timber.log.Timber

class ParticipantItem(
    val context: Context,
    private val room: Room,
    val participant: Participant,
    private val speakerView: Boolean = false
) : BindableItem<ParticipantItemBinding>() {

    /**
     * The track currently feeding binding.renderer. It is compared by setupVideoIfNeeded and
     * cleared in unbind.
     */
    private var boundVideoTrack: VideoTrack? = null

    /**
     * Non-null only between bind and unbind. SupervisorJob stops one failing collector from
     * cancelling the others.
     */
    private var coroutineScope: CoroutineScope? = null

    override fun initializeViewBinding(view: View): ParticipantItemBinding {
        val binding = ParticipantItemBinding.bind(view)
        // Runs once per created binding, before any track calls addRenderer on this renderer.
        room.initVideoRenderer(binding.renderer)

        return binding
    }

    /**
     * Creates a scope only when none exists, so a repeated bind without unbind reuses the current
     * scope.
     */
    private fun ensureCoroutineScope() {
        if (coroutineScope == null) {
            coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        }
    }

    override fun bind(viewBinding: ParticipantItemBinding, position: Int) {
        ensureCoroutineScope()

        // The local participant always shows "YOU". A null remote name shows as an empty string.
        coroutineScope?.launch {
            participant::name.flow.collect { name ->
                viewBinding.name.text = if (participant is LocalParticipant) {
                    "YOU"
                } else {
                    name ?: ""
                }
            }
        }

        coroutineScope?.launch {
            participant::isSpeaking.flow.collect { isSpeaking ->
                // You can handle speaking indicator here
                refreshSpeakingIndicator(viewBinding, isSpeaking, participant.isCameraEnabled)
                // The camera state is read once at this moment rather than observed, so the
                // video-mute collector below refreshes the indicator again.
                if (isSpeaking)
                    showFocus(viewBinding)
                else
                    hideFocus(viewBinding)
            }
        }

        // If there is no audio publication, flowOf(true) counts as muted, so the mute icon is
        // shown.
        coroutineScope?.launch {
            /**
             * Observe the audio tracks and flatMap them to the mute state
             * of the first audio publication.
             */
            participant::audioTrackPublications.flow.flatMapLatest { pubs ->
                pubs.firstOrNull()?.first?.let { it::muted.flow } ?: flowOf(true)
            }.collect { isMuted ->
                // You can handle microphone enabled/mute indicator here
                refreshMuteIndicator(viewBinding, !isMuted, participant.isCameraEnabled)
            }
        }

        coroutineScope?.launch {
            /**
             * show participant initial
             * */
            participant::name.flow.collect { _name ->
                val name = _name ?: ""
                // For example, "Ana" shows "A", while a null or empty name shows "?".
                viewBinding.initial.text = if (name.isNotEmpty()) name[0].toString() else "?"
            }
        }
        /**
         * Observe the video tracks and pick the screen share, camera or first video publication.
         */
        val trackPubFlow =
            participant::videoTrackPublications.flow.map { pubs -> participant to pubs }
                .flatMapLatest { (participant, pubs) ->
                    val trackPub =
                        participant.getTrackPublication(Track.Source.SCREEN_SHARE) ?: participant.getTrackPublication(
                            Track.Source.CAMERA
                        ) ?: pubs.firstOrNull()?.first

                    // The choice prefers screen share, then camera, then the first publication,
                    // and is recomputed only when videoTrackPublications emits. This flow is cold,
                    // so each of the two collectors below runs its own upstream.
                    flowOf(trackPub)
                }

        /**
         * Track when we get a track
         */
        coroutineScope?.launch {
            // A non-video or missing track becomes null, and setupVideoIfNeeded then detaches the
            // current track.
            trackPubFlow.flatMapLatest { pub ->
                pub?.let { it::track.flow } ?: flowOf(null)
            }.collectLatest { track ->
                setupVideoIfNeeded(track as? VideoTrack, viewBinding)
            }
        }

        /**
         * Track when we get a mute/unmute event
         */
        coroutineScope?.launch {
            // A missing publication counts as muted, which hides the renderer. INVISIBLE keeps its
            // layout space.
            trackPubFlow.flatMapLatest { pub ->
                pub?.let { it::muted.flow } ?: flowOf(true)
            }.collectLatest { muted ->
                viewBinding.renderer.visibleOrInvisible(!muted)

                // Because we are not observing camera enabled directly,
                // set the mute indicator off camera enabled state.
                refreshMuteIndicator(viewBinding, participant.isMicrophoneEnabled, !muted)

                // Refresh speaking indicator with camera enabled in mind.
                refreshSpeakingIndicator(viewBinding, participant.isSpeaking, !muted)
            }
        }
        // Attaches a camera track right away, without waiting for the first flow emission. If the
        // flow later emits the same track, the equality check in setupVideoIfNeeded makes that a
        // no-op.
        val track = getVideoTrack()
        if (track != null) {
            setupVideoIfNeeded(track, viewBinding)
        }
    }

    internal fun refreshSpeakingIndicator(
        binding: ParticipantItemBinding,
        speaking: Boolean,
        cameraEnabled: Boolean
    ) {
        // If the icon is null, styling is skipped. With the camera on, the icon gets a grey
        // backing and a white glyph so it stands out over video. Otherwise it gets a transparent
        // backing and a translucent glyph.
        binding.speakingIndicator.icon?.apply {

            backgroundColor =
                IconicsColor.colorInt(
                    if (cameraEnabled) this@ParticipantItem.context.resources.getColor(R.color.transparentGrey40, null)
                    else Color.TRANSPARENT
                )
            color =
                IconicsColor.colorInt(
                    if (cameraEnabled) Color.WHITE
                    else this@ParticipantItem.context.resources.getColor(R.color.transparentWhite40, null)
                )
        }
        // The two string keys select the glyph by name from an Iconics icon font.
        binding.speakingIndicator.icon?.icon(
            if (speaking) {
                "zks-sound-wave-on"
            } else {
                "zks-sound-wave-off"
            }
        )
    }

    internal fun refreshMuteIndicator(
        binding: ParticipantItemBinding,
        microphoneEnabled: Boolean,
        cameraEnabled: Boolean
    ) {
        binding.muteIndicator.icon?.apply {
            backgroundColor =
                IconicsColor.colorInt(
                    if (cameraEnabled) this@ParticipantItem.context.resources.getColor(R.color.transparentGrey40, null)
                    else Color.TRANSPARENT
                )
            color =
                IconicsColor.colorInt(
                    if (cameraEnabled) Color.WHITE
                    else this@ParticipantItem.context.resources.getColor(R.color.transparentWhite40, null)
                )
        }

        // The icon is shown only when the microphone is off. INVISIBLE keeps its layout space.
        binding.muteIndicator.visibility = if (!microphoneEnabled) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
    }

    /**
     * A new drawable is built on each call. The 2-pixel padding leaves the purple background
     * visible as a ring around the children.
     */
    internal fun showFocus(binding: ParticipantItemBinding) {
        val focusBorderShape = GradientDrawable().apply {
            setColor(context.resources.getColor(R.color.purple5, null))
        }

        binding.root.setPadding(2, 2, 2, 2)
        binding.root.background = focusBorderShape
    }

    internal fun hideFocus(binding: ParticipantItemBinding) {
        val focusBorderShape = GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
        }

        // Uses the same padding as showFocus, so switching between the two never shifts the
        // content.
        binding.root.setPadding(2, 2, 2, 2)
        binding.root.background = focusBorderShape
    }

    private fun getVideoTrack(): VideoTrack? {
        // Looks only at the camera source. It returns null when there is no publication or the
        // track is not a VideoTrack.
        return participant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
    }

    internal fun setupVideoIfNeeded(newVideoTrack: VideoTrack?, viewBinding: ParticipantItemBinding) {
        // Returns early for the same track, including null against null, so a renderer is never
        // added twice.
        if (this.boundVideoTrack == newVideoTrack) {
            return
        }

        // The old track is detached before the new one is attached, so the renderer is never fed
        // by two tracks at once.
        boundVideoTrack?.removeRenderer(viewBinding.renderer)
        boundVideoTrack = newVideoTrack
        // Skips building the log string when no Timber tree is planted.
        if (Timber.treeCount > 0) {
            Timber.v("adding renderer to $newVideoTrack")
        }
        newVideoTrack?.addRenderer(viewBinding.renderer)
    }

    override fun unbind(viewHolder: GroupieViewHolder<ParticipantItemBinding>) {
        // Cancelled first, so no collector can call setupVideoIfNeeded after the renderer is
        // detached below.
        coroutineScope?.cancel()
        coroutineScope = null

        super.unbind(viewHolder)

        boundVideoTrack?.removeRenderer(viewHolder.binding.renderer)
        boundVideoTrack = null
    }

    /**
     * Both layouts are bound through ParticipantItemBinding, so each must contain the views that
     * binding expects.
     */
    override fun getLayout() = if (speakerView) R.layout.speaker_view else R.layout.participant_item
}

/**
 * Uses INVISIBLE rather than GONE, so the view keeps its size in the layout.
 */
fun View.visibleOrInvisible(visible: Boolean) {
    visibility = if (visible) {
        View.VISIBLE
    } else {
        View.INVISIBLE
    }
}
