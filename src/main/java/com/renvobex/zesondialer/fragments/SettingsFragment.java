/*
 * Settings screen: it inflates its layout, binds three preference switches and a default SIM
 * choice to SettingsViewModel, and shows whether the app is the default dialer, with a button to
 * request that role. onViewCreated wires every row. The default-dialer summary is recomputed when
 * the view is created, on every onResume and when the role request activity returns. Display
 * options open a bottom sheet that leads on to a theme chooser. Rows without a feature share one
 * "coming soon" sheet, and every tappable row gets a press-scale animation.
 */
package com.renvobex.zesondialer.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.repository.SettingsRepository;
import com.renvobex.zesondialer.utils.DefaultDialerHelper;
import com.renvobex.zesondialer.utils.ThemeManager;
import com.renvobex.zesondialer.viewmodel.SettingsViewModel;

import java.util.ArrayList;
import java.util.List;

// Фрагмент настроек
public class SettingsFragment extends Fragment {

    private SettingsViewModel viewModel;
    private TextView simSummary;
    private TextView defaultPhoneSummary;
    private MaterialButton setDefaultButton;
    /**
     * Registered as a field initialiser, so it runs while the fragment is constructed, before it
     * is created, as registerForActivityResult requires. The result content is ignored and the UI
     * just re-reads the current role, so a cancelled request simply shows the unchanged state.
     */
    private final ActivityResultLauncher<Intent> defaultDialerLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->
                    refreshDefaultDialerState());

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The provider is scoped to this fragment, so a new view created for the same fragment
        // gets the same SettingsViewModel instance.
        viewModel = new ViewModelProvider(this).get(SettingsViewModel.class);

        // Listeners are attached before the stored values are applied below, and setChecked fires
        // a listener when the state changes. Loading a stored true therefore writes that same
        // value back through the view model, so these setters must accept repeated identical
        // calls.
        findSwitch(view, R.id.switchSound).setOnCheckedChangeListener((button, checked) ->
                viewModel.setDialPadSoundEnabled(checked));
        findSwitch(view, R.id.switchVibration).setOnCheckedChangeListener((button, checked) ->
                viewModel.setVibrationEnabled(checked));
        findSwitch(view, R.id.switchAutoRedial).setOnCheckedChangeListener((button, checked) ->
                viewModel.setAutoRedialEnabled(checked));

        findSwitch(view, R.id.switchSound).setChecked(viewModel.isDialPadSoundEnabled());
        findSwitch(view, R.id.switchVibration).setChecked(viewModel.isVibrationEnabled());
        findSwitch(view, R.id.switchAutoRedial).setChecked(viewModel.isAutoRedialEnabled());

        simSummary = view.findViewById(R.id.tvSimSummary);
        View simRow = view.findViewById(R.id.rowSim);
        simRow.setOnClickListener(v -> showSimDialog());
        attachRowPress(simRow);
        // Shows the saved SIM choice at once; updateSimSummary needs both simSummary and
        // viewModel, which are assigned just above.
        updateSimSummary();

        defaultPhoneSummary = view.findViewById(R.id.tvDefaultPhoneSummary);
        setDefaultButton = view.findViewById(R.id.btnSetDefaultDialer);
        setDefaultButton.setOnClickListener(v -> requestDefaultDialerRole());
        refreshDefaultDialerState();

        View displayRow = view.findViewById(R.id.rowDisplayOptions);
        displayRow.setOnClickListener(v -> showDisplayOptions());
        attachRowPress(displayRow);

        // Rows with no feature behind them; each opens the same coming-soon sheet and still gets
        // the press animation.
        int[] comingSoonRows = {
                R.id.rowCallBackground,
                R.id.rowSoundVibration,
                R.id.rowBlockedNumbers,
                R.id.rowPrivacyPolicy,
                R.id.rowPermissions,
                R.id.rowLanguage
        };
        for (int id : comingSoonRows) {
            View row = view.findViewById(id);
            row.setOnClickListener(v -> showComingSoon());
            attachRowPress(row);
        }
    }

    private void showDisplayOptions() {
        // Inflated with a null parent because the BottomSheetDialog supplies the container when
        // setContentView is called.
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_display_options, null);
        TextView themeSummary = sheetView.findViewById(R.id.tvThemeSummary);
        themeSummary.setText(ThemeManager.getChoiceLabel(requireContext()));

        BottomSheetDialog sheet = new BottomSheetDialog(requireContext());
        sheet.setContentView(sheetView);

        // The Material container view only exists after setContentView, so it is looked up here.
        // Its background is replaced with the app drawable, and the null check skips this if the
        // view is not found.
        View bottomSheet = sheet.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackgroundResource(R.drawable.bg_bottom_sheet);
        }

        // The sheet is dismissed first, so the theme dialog does not open on top of it.
        sheetView.findViewById(R.id.rowThemeOption).setOnClickListener(v -> {
            sheet.dismiss();
            showThemeOptions();
        });

        sheet.show();
    }

    private void showThemeOptions() {
        String[] labels = {
                getString(R.string.settings_theme_light),
                getString(R.string.settings_theme_dark),
                getString(R.string.settings_theme_system)
        };

        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings_theme_choose)
                .setSingleChoiceItems(labels, ThemeManager.getDialogIndex(requireContext()), (dialog, which) -> {
                    dialog.dismiss();
                    ThemeManager.setChoice(requireContext(),
                            ThemeManager.getPreferenceForDialogIndex(which));
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks on every resume, because the default dialer can change elsewhere while this
        // screen is in the background.
        refreshDefaultDialerState();
    }

    private void requestDefaultDialerRole() {
        // Returns early when the fragment is not attached, because requireContext below would
        // throw.
        if (getActivity() == null) {
            return;
        }
        Intent intent = DefaultDialerHelper.createSetAsDefaultIntent(requireContext());
        // Launches only when some activity can handle the intent; otherwise a toast is shown,
        // since starting an unresolvable intent throws ActivityNotFoundException.
        if (DefaultDialerHelper.canResolve(requireContext(), intent)) {
            defaultDialerLauncher.launch(intent);
        } else {
            Toast.makeText(requireContext(), R.string.dialer_no_permission, Toast.LENGTH_LONG).show();
        }
    }

    private void refreshDefaultDialerState() {
        // Skips calls that arrive while the views are unassigned, such as a launcher result
        // delivered before onViewCreated has run.
        if (defaultPhoneSummary == null || setDefaultButton == null) {
            return;
        }
        boolean isDefault = DefaultDialerHelper.isDefaultDialer(requireContext());
        if (isDefault) {
            defaultPhoneSummary.setText(R.string.settings_default_phone_is_set);
            setDefaultButton.setVisibility(View.GONE);
        } else {
            defaultPhoneSummary.setText(R.string.settings_default_phone_not_set);
            setDefaultButton.setVisibility(View.VISIBLE);
        }
    }

    private MaterialSwitch findSwitch(@NonNull View root, int id) {
        return root.findViewById(id);
    }

    private void attachRowPress(@NonNull View row) {
        // Scales the row to 97% over 80 ms on press and back to full size over 140 ms on release
        // or cancel. Returning false leaves the event unconsumed, so the row's click listener
        // still fires.
        row.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                v.animate().scaleX(0.97f).scaleY(0.97f).setDuration(80).start();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                v.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
            }
            return false;
        });
    }

    private void showComingSoon() {
        BottomSheetDialog sheet = new BottomSheetDialog(requireContext());
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_coming_soon, null);
        sheet.setContentView(sheetView);

        View bottomSheet = sheet.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            bottomSheet.setBackgroundResource(R.drawable.bg_bottom_sheet);
        }

        sheetView.findViewById(R.id.btnComingSoonOk).setOnClickListener(v -> sheet.dismiss());
        sheet.show();
    }

    private void showSimDialog() {
        List<SettingsRepository.SimInfo> sims = viewModel.getSims();
        List<String> labels = new ArrayList<>();
        List<Integer> values = new ArrayList<>();

        // labels and values are parallel lists. Position 0 is always the default entry with value
        // -1, and each SIM follows with its slot index plus one, so slot 0 is stored as 1.
        labels.add(getString(R.string.settings_sim_default));
        values.add(-1);

        for (SettingsRepository.SimInfo sim : sims) {
            // The label starts from the 1-based slot number, and the display name and number are
            // each appended only when non-empty. For example, slot 1 named "Work" with no number
            // gives the slot string formatted with 2, plus " • Work".
            String label = getString(R.string.settings_sim_unknown, sim.slotIndex + 1);
            if (sim.displayName != null && !sim.displayName.isEmpty()) {
                label += " • " + sim.displayName;
            }
            if (sim.number != null && !sim.number.isEmpty()) {
                label += " • " + sim.number;
            }
            labels.add(label);
            values.add(sim.slotIndex + 1);
        }

        int current = viewModel.getDefaultSimChoice();
        // If the stored choice matches no listed SIM, for instance a card that is no longer
        // present, checked stays 0 and the default entry is highlighted.
        int checked = 0;
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == current) {
                checked = i;
                break;
            }
        }

        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings_choose_sim)
                .setSingleChoiceItems(labels.toArray(new String[0]), checked, (dialog, which) -> {
                    // which is a position in labels; it is mapped through values to the stored
                    // value, and the summary is refreshed before the dialog closes.
                    viewModel.setDefaultSimChoice(values.get(which));
                    updateSimSummary();
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void updateSimSummary() {
        if (simSummary == null || viewModel == null) {
            return;
        }
        int choice = viewModel.getDefaultSimChoice();
        // A negative choice means the default entry (-1). Any other value is shown as its stored
        // 1-based number alone, without the SIM's name, so choice 2 gives the slot string
        // formatted with 2.
        if (choice < 0) {
            simSummary.setText(R.string.settings_sim_default);
        } else {
            simSummary.setText(getString(R.string.settings_sim_unknown, choice));
        }
    }
}
