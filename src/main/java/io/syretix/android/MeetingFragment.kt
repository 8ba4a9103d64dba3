/*
 * Shows a meeting screen. A MeetingViewModel is built from the parcelable arguments and a view
 * binding is inflated. Two horizontal Groupie lists, the audience and the primary speaker, follow
 * view-model flows, and mic, camera, flip, audio and exit buttons act on the same view model. Each
 * flow is collected in the view lifecycle scope, so collection stops when the view is destroyed.
 * The binding is valid only between onCreateView and onDestroyView.
 */
package io.syretix.android

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.mikepenz.iconics.Iconics
import com.xwray.groupie.GroupieAdapter
import io.syretix.android.databinding.MeetingFragmentBinding
import io.syretix.android.dialog.showSelectAudioDeviceDialog
import io.syretix.android.util.requestNeededPermissions
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.parcelize.Parcelize

class MeetingFragment : Fragment() {
    companion object {
        const val KEY_ARGS = "args"
    }

    /**
     * Stored under KEY_ARGS; configuration has no default, so every caller must supply it, while
     * the room fields and autoCreate can be omitted.
     */
    @Parcelize
    data class BundleArgs(
        val roomId: String? = null,
        val roomName: String? = null,
        val autoCreate: Boolean = false,
        val configuration: Configuration
    ) : Parcelable

    /**
     * Created lazily through the factory on first access, so the arguments must already hold
     * BundleArgs under KEY_ARGS by then, or a NullPointerException is thrown.
     */
    internal val viewModel: MeetingViewModel by viewModelByFactory {
        val args: BundleArgs = arguments?.getParcelable<BundleArgs>(KEY_ARGS)
            ?: throw NullPointerException("args is null!")
        MeetingViewModel(
            args.roomId,
            args.roomName,
            args.autoCreate,
            args.configuration,
            requireActivity().application
        )
    }

    private var _binding: MeetingFragmentBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Font registration and theme styling happen before inflation so the inflated views pick
        // them up; applyStyle with true overrides attributes already in the theme.
        Iconics.registerFont(SyretixIcons)
        requireContext().theme.applyStyle(R.style.Theme_Syretix, true)
        _binding = MeetingFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        requestNeededPermissions()

        val audienceAdapter = GroupieAdapter()
        binding.audienceRow.apply {
            layoutManager = LinearLayoutManager(
                context,
                LinearLayoutManager.HORIZONTAL,
                false
            )
            adapter = audienceAdapter
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // CREATED keeps the list updating while the view exists, even when stopped; the block
            // is cancelled once the view is destroyed.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                viewModel.sortedParticipants.collect { participants ->
                    val items = participants.map {
                        ParticipantItem(
                            requireContext(),
                            viewModel.room,
                            it
                        )
                    }
                    // The adapter diffs this list against its current items and updates only the
                    // changed rows.
                    audienceAdapter.update(items)
                }
            }
        }

        val speakerAdapter = GroupieAdapter()
        binding.speakerView.apply {
            layoutManager = LinearLayoutManager(
                context,
                LinearLayoutManager.HORIZONTAL,
                false
            )
            adapter = speakerAdapter
        }
        viewLifecycleOwner.lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                // collectLatest drops an unfinished block when a newer speaker value arrives.
                viewModel.primarySpeaker.collectLatest {
                    // Turns the nullable speaker into zero or one item: null gives an empty list,
                    // which clears the speaker view, and a peer gives one item flagged true.
                    val items = arrayListOf(it).filterNotNull().map { peer ->
                        ParticipantItem(
                            requireContext(),
                            viewModel.room,
                            peer,
                            true
                        )
                    }
                    speakerAdapter.update(items)
                }
            }
        }

        // The listener is replaced on each emission so it captures the latest state: when enabled
        // is true, a tap calls setMicEnabled(false).
        viewModel.micEnabled.observe(viewLifecycleOwner) { enabled ->
            binding.mic.setOnClickListener {
                viewModel.setMicEnabled(!enabled)
            }
            binding.mic.text = getString(if (enabled) R.string.icon_mic_on else R.string.icon_mic_off)
        }
        viewModel.cameraEnabled.observe(viewLifecycleOwner) { enabled ->
            binding.camera.setOnClickListener {
                viewModel.setCameraEnabled(!enabled)
            }
            binding.camera.text =
                getString(if (enabled) R.string.icon_camera_on else R.string.icon_camera_off)
            // Flipping is allowed only while the camera is on.
            binding.flipCamera.isEnabled = enabled
        }
        binding.flipCamera.setOnClickListener {
            viewModel.flipCamera()
        }
        binding.audioSelect.setOnClickListener {
            showSelectAudioDeviceDialog(viewModel)
            // The icon shows the earpiece when isEarPieceSelected returns true and the speaker
            // otherwise.
            binding.audioSelect.text = getString(
                if (viewModel.isEarPieceSelected())
                    R.string.icon_audio_device_earpiece
                else
                    R.string.icon_audio_device_speaker
            )
        }
        binding.exit.setOnClickListener {
            // The back stack is popped only after the user confirms.
            showConfirmDialog(requireContext()) {
                parentFragmentManager.popBackStack()
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // RESUMED limits toasts to the time the fragment is in the foreground; null values are
            // skipped and each shown error is then dismissed in the view model.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.error.collect {
                    if (it != null) {
                        Toast.makeText(requireContext(), "Error: $it", Toast.LENGTH_LONG)
                            .show()
                        viewModel.dismissError()
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        // The adapters are detached from both lists before the binding reference is dropped.
        binding.audienceRow.adapter = null
        binding.speakerView.adapter = null
        _binding = null
        super.onDestroyView()
    }
}
