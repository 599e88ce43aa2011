/*
 * Applies one channel-statistics response to the LiveFragment it was built with, reading and
 * writing that fragment's public fields directly, so those fields are state shared by the two
 * classes. On a successful response while the fragment is attached, it hides the progress bar,
 * reveals the four tickers and writes each count only when it differs from the value the fragment
 * last stored. It also decides whether the subscriber help icon shows and which dialog a tap on it
 * opens. A transport failure replaces any toast the fragment is showing with a network-failure
 * message.
 */
package app.live;

import android.view.View;
import android.widget.Toast;

import com.lorvara.likes.views.R;
import com.lorvara.likes.views.model.api.ChannelsResponse;

import app.favorites.MiscStore;

import java.text.NumberFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChannelStatsCallback implements Callback<ChannelsResponse> {

  public final LiveFragment fragment;

  public ChannelStatsCallback(LiveFragment f) {
    fragment = f;
  }

  @Override
  public void onResponse(Call<ChannelsResponse> call, Response<ChannelsResponse> response) {
    // A response that arrives after the fragment has been detached is dropped, so no view of a
    // gone screen is touched. An unsuccessful HTTP status is also ignored here, and no toast is
    // shown, because only onFailure shows one.
    if (response.isSuccessful() && fragment.isAdded()) {
      fragment.progressBar.setVisibility(View.GONE);
      fragment.subscriberCountView.setVisibility(View.VISIBLE);
      fragment.viewCountView.setVisibility(View.VISIBLE);
      fragment.commentCountView.setVisibility(View.VISIBLE);
      fragment.videoCountView.setVisibility(View.VISIBLE);

      ChannelsResponse r = response.body();

      // With an empty item list the tickers are still revealed but keep whatever numbers they last
      // showed.
      if (r.getItems().size() > 0) {
        ChannelsResponse.Statistics stat = r.getItems()
            .get(0)
            .getStatistics();

        // parseLong throws NumberFormatException on a null or non-numeric count. An absent comment
        // count keeps the one shown.
        Long subs = Long.parseLong(stat.getSubscriberCount());
        Long views = Long.parseLong(stat.getViewCount());
        Long comment = stat.getCommentCount() == null ? fragment.commentCount
            : Long.parseLong(stat.getCommentCount());
        Long video = Long.parseLong(stat.getVideoCount());

        Boolean isSubsHidden = stat.getHiddenSubscriberCount();

        // The ticker text is set only when the value changes. For example, a stored 1200 and a new
        // 1200 leave the ticker alone, while a new 1250 sets the text and updates the stored
        // field.
        if (fragment.subscriberCount.compareTo(subs) != 0) {
          fragment.subscriberCountView.setText(NumberFormat.getInstance().format(subs));
          fragment.subscriberCount = subs;
        }

        // A hidden subscriber count gets the help icon wired to the dialog that explains the
        // private-count setting.
        if (isSubsHidden) {
          fragment.subscriberHelpIcon.setVisibility(View.VISIBLE);
          fragment.subscriberHelpIcon.setOnClickListener(v -> {
            fragment.onSubscriberHelpClick(v);
          });
        } else {
          // This reads the field just synced above, so it is the fresh count. For example, 1500
          // takes the abbreviation branch, while exactly 1000 hides the icon.
          if (fragment.subscriberCount > 1_000) {
            final MiscStore miscStore = fragment.miscStore;
            // The flag is written only by the OK button of onAbbreviationHelpClick. Once it is
            // set, the icon stays hidden for large counts on every later poll.
            if (miscStore.context.getSharedPreferences("miscs", miscStore.mode)
                .getBoolean("has_shown_abbreviation_dialog", false)) {
              fragment.subscriberHelpIcon.setVisibility(View.GONE);
            } else {
              fragment.subscriberHelpIcon.setVisibility(View.VISIBLE);
              fragment.subscriberHelpIcon.setOnClickListener(v -> {
                fragment.onAbbreviationHelpClick(v);
              });
            }
          } else {
            fragment.subscriberHelpIcon.setVisibility(View.GONE);
          }
        }

        if (fragment.viewCount.compareTo(views) != 0) {
          fragment.viewCountView.setText(NumberFormat.getInstance().format(views));
          fragment.viewCount = views;
        }

        if (fragment.commentCount.compareTo(comment) != 0) {
          fragment.commentCountView.setText(NumberFormat.getInstance().format(comment));
          fragment.commentCount = comment;
        }

        if (fragment.videoCount.compareTo(video) != 0) {
          fragment.videoCountView.setText(NumberFormat.getInstance().format(video));
          fragment.videoCount = video;
        }
      }
    }
  }

  @Override
  public void onFailure(Call<ChannelsResponse> call, Throwable t) {
    // The fragment keeps a single toast reference, so the previous one is cancelled first and
    // repeated failures across polls don't queue up toasts.
    if (fragment.toast != null) {
      fragment.toast.cancel();
    }

    if (fragment.getActivity() != null) {
      // getString needs the fragment to be attached, so both the activity and the attachment are
      // checked before the toast is built.
      if (fragment.isAdded()) {
        fragment.toast =
            Toast.makeText(fragment.context, fragment.getString(R.string.network_failed),
                Toast.LENGTH_SHORT);
        fragment.toast.show();
      }
    }
  }
}
