/*
 * Shows a five-star rating dialog and acts on the chosen rating. showRateDialog inflates the
 * layout, keeps the stars, the not-now button, the submit area and the dialog in fields, and
 * routes every click through handleClick by view id. Picking a star fills that many stars, hides
 * not-now, shows the submit area and stores the rating. Submitting sets the "doNotShowAgain"
 * preference, then opens the store page for 4 or 5 stars or an email dialog otherwise.
 * recordLaunch keeps a wrapping launch counter and the first-launch time in preferences.
 */
package com.norreren.whounfriendedmefree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class RatePrompt {

    private Button notNowButton;
    private ImageButton star1;
    private ImageButton star2;
    private ImageButton star3;
    private ImageButton star4;
    private ImageButton star5;
    private LinearLayout submitHolder;
    /**
     * Stays 0 until a star is picked; the star branches set it to 1 through 5.
     */
    private int rating=0;
    /**
     * The dialog shown last, by showRateDialog or showEmailDialog; dismissDialog closes whichever
     * it holds.
     */
    private android.support.v7.app.AlertDialog dialog;

    /**
     * which is the clicked view's id. Both dialogs use this handler, so the not-now id acts the
     * same in either layout.
     */
    private void handleClick (int which, final WeakReference<Activity> context) {
        if (which == R.id.buttonNotNow || which ==  R.id.buttonCancel) {
            dismissDialog(context);
        } else if (which == R.id.buttonSubmit) {
            // The rate dialog closes first, and the preference is set whatever the rating.
            dismissDialog(context);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context.get()).edit();
            editor.putBoolean("doNotShowAgain", true);
            editor.apply();

            // good ratings go to the store, others are asked for feedback
            if (rating > 3) {
                // Reached only for ratings 4 and 5. The package name and referrer tag form the
                // store link, opened as a web page where no store app handles it.
                try {
                    context.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.get().getPackageName() + "&referrer=utm_source%3DAppRate")));
                } catch (ActivityNotFoundException e) {
                    context.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.get().getPackageName() + "&referrer=utm_source%3DAppRate")));
                }
           } else {
                // Ratings 0 to 3 open the email dialog, whose buttons lead back here.
                showEmailDialog(context);
            }
        } else if (which == R.id.imageButton1) {
            // Each star branch fills the stars up to the clicked one and empties the rest, so a
            // lower pick after a higher one shrinks the row. Example: star 2 after star 4 leaves
            // two full stars and rating 2.
            star1.setImageResource(R.drawable.icon_star_full);
            star2.setImageResource(R.drawable.icon_star);
            star3.setImageResource(R.drawable.icon_star);
            star4.setImageResource(R.drawable.icon_star);
            star5.setImageResource(R.drawable.icon_star);
            // After a pick, not-now is hidden and cancel is the way out without rating.
            notNowButton.setVisibility(View.GONE);
            submitHolder.setVisibility(View.VISIBLE);
            rating = 1;
        } else if (which == R.id.imageButton2) {
            star1.setImageResource(R.drawable.icon_star_full);
            star2.setImageResource(R.drawable.icon_star_full);
            star3.setImageResource(R.drawable.icon_star);
            star4.setImageResource(R.drawable.icon_star);
            star5.setImageResource(R.drawable.icon_star);
            notNowButton.setVisibility(View.GONE);
            submitHolder.setVisibility(View.VISIBLE);
            rating = 2;
        } else if (which == R.id.imageButton3) {
            star1.setImageResource(R.drawable.icon_star_full);
            star2.setImageResource(R.drawable.icon_star_full);
            star3.setImageResource(R.drawable.icon_star_full);
            star4.setImageResource(R.drawable.icon_star);
            star5.setImageResource(R.drawable.icon_star);
            notNowButton.setVisibility(View.GONE);
            submitHolder.setVisibility(View.VISIBLE);
            rating = 3;
        } else if (which == R.id.imageButton4) {
            star1.setImageResource(R.drawable.icon_star_full);
            star2.setImageResource(R.drawable.icon_star_full);
            star3.setImageResource(R.drawable.icon_star_full);
            star4.setImageResource(R.drawable.icon_star_full);
            star5.setImageResource(R.drawable.icon_star);
            notNowButton.setVisibility(View.GONE);
            submitHolder.setVisibility(View.VISIBLE);
            rating = 4;
        } else if (which == R.id.imageButton5) {
            star1.setImageResource(R.drawable.icon_star_full);
            star2.setImageResource(R.drawable.icon_star_full);
            star3.setImageResource(R.drawable.icon_star_full);
            star4.setImageResource(R.drawable.icon_star_full);
            star5.setImageResource(R.drawable.icon_star_full);
            notNowButton.setVisibility(View.GONE);
            submitHolder.setVisibility(View.VISIBLE);
            rating = 5;
        } else if (which == R.id.buttonSure) {
            // Reached from the email dialog: it closes, then a chooser opens for a draft to the
            // feedback address with the app name in the subject.
            dismissDialog(context);
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.get().getString(R.string.app_name) + " App: question/suggestion");
            context.get().startActivity(Intent.createChooser(emailIntent, "Send email..."));
        }

    }

    /**
     * Does nothing while the activity is finishing or when no dialog has been shown yet.
     */
    private void dismissDialog (WeakReference<Activity> context) {
        if (!context.get().isFinishing() && dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Built like the rate dialog; its listeners are attached only after it is shown, and only if
     * the activity is not finishing.
     */
    private void showEmailDialog (final WeakReference<Activity> context) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context.get(), R.style.MyDialogTheme);
        LayoutInflater inflater = (LayoutInflater) context.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View dialoglayout = inflater.inflate(R.layout.dialog_email_us, null);
        builder.setView(dialoglayout);
        Button buttonNotNow = (Button) dialoglayout.findViewById(R.id.buttonNotNow);
        Button buttonSure = (Button) dialoglayout.findViewById(R.id.buttonSure);

        // Back and outside taps don't close it, so it ends only through its buttons.
        builder.setCancelable(false);
        if (!context.get().isFinishing()) {
            dialog = builder.show();

            buttonNotNow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleClick(v.getId(), context);
                }
            });
            buttonSure.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleClick(v.getId(), context);
                }
            });
        }

    }

    public void recordLaunch (WeakReference<Activity> context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.get());

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;

        // The counter wraps: a stored 5 becomes 6, which is saved as 0, so stored values run from
        // 0 to 5.
        editor.putLong("launch_count", launch_count > 5 ? 0 : launch_count);

        // Get date of first launch
        long date_firstLaunch = prefs.getLong("date_firstLaunch", 0);
        // 0 means never recorded; the first call stores the current time and later calls keep it.
        if (date_firstLaunch == 0) {
            editor.putLong("date_firstLaunch", System.currentTimeMillis());
        }

        editor.apply();
    }

    /**
     * The views go into fields that handleClick changes, so one RatePrompt drives one rate dialog
     * at a time.
     */
    public void showRateDialog (final WeakReference<Activity> context) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context.get(), R.style.MyDialogTheme);
        LayoutInflater inflater = (LayoutInflater) context.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View dialoglayout = inflater.inflate(R.layout.dialog_rate_app, null);
        builder.setView(dialoglayout);
        notNowButton = (Button) dialoglayout.findViewById(R.id.buttonNotNow);
        Button cancelButton = (Button) dialoglayout.findViewById(R.id.buttonCancel);
        Button submitButton = (Button) dialoglayout.findViewById(R.id.buttonSubmit);

         star1 = (ImageButton) dialoglayout.findViewById(R.id.imageButton1);
          star2 = (ImageButton) dialoglayout.findViewById(R.id.imageButton2);
         star3 = (ImageButton) dialoglayout.findViewById(R.id.imageButton3);
         star4 = (ImageButton) dialoglayout.findViewById(R.id.imageButton4);
         star5 = (ImageButton) dialoglayout.findViewById(R.id.imageButton5);
        submitHolder = (LinearLayout) dialoglayout.findViewById(R.id.submitButtonHolder);

        // Not cancelable, so the dialog closes only through not-now, cancel or submit.
        builder.setCancelable(false);
        // While the activity is finishing nothing is shown, no listeners are set and dialog keeps
        // its previous value.
        if (!context.get().isFinishing()) {
            dialog = builder.show();

            // Each listener only forwards the view id; the branch in handleClick picks the action.
            notNowButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleClick(v.getId(), context);
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleClick(v.getId(), context);
                }
            });
            submitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleClick(v.getId(), context);
                }
            });
            star1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleClick(v.getId(), context);
                }
            });
            star2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleClick(v.getId(), context);
                }
            });
            star3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleClick(v.getId(), context);
                }
            });
            star4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleClick(v.getId(), context);
                }
            });
            star5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleClick(v.getId(), context);
                }
            });
        }
    }

}
