/*
 * Fills the description panel of a video details screen. onCreateViewHolder inflates the
 * details_description layout into a VideoDetailsHolder whose TextViews are bound by ButterKnife.
 * After the base binding, onBindDescription sets the DRM flag, title, subtitle, ratings, duration
 * and description, then at most one purchase line. That line comes from the first of
 * updateDtoInfo, updateSvodInfo and updateTvodInfo that returns true, and the whole purchase step
 * gives way to the restriction view when the video carries a restriction.
 */
package net.obretro.tv.presenters;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.obretro.model.Configuration;
import net.obretro.model.DtoObject;
import net.obretro.model.ModelUtils;
import net.obretro.model.PurchaseInfo;
import net.obretro.model.Subscription;
import net.obretro.model.TvodObject;
import net.obretro.model.Video;
import net.obretro.model.VideoDetails;
import net.obretro.tv.AppConfig;
import net.obretro.tv.R;
import net.obretro.tv.purchase.utils.DomainUtils;
import net.obretro.tv.utils.FormatUtils;
import net.obretro.utils.LangUtils;
import net.obretro.utils.ViewUtils;

public class VideoDetailsPresenter extends BaseVideoDetailsPresenter
{
    @Override
    public BaseVideoDetailsPresenter.ViewHolder onCreateViewHolder(ViewGroup parent)
    {
        // With attachToRoot false, inflate returns the layout's own root view, which the holder
        // wraps; parent only supplies layout parameters.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.details_description, parent, false);
        return new VideoDetailsHolder(view);
    }

    @Override
    protected void onBindDescription(BaseVideoDetailsPresenter.ViewHolder viewHolder, Object item)
    {
        super.onBindDescription(viewHolder, item);

        // Items that are not a Video get only the base class binding; the holder cast below relies
        // on onCreateViewHolder having built a VideoDetailsHolder.
        if (item instanceof Video)
        {
            VideoDetailsHolder detailsHolder = (VideoDetailsHolder)viewHolder;
            Resources resources = detailsHolder.view.getResources();
            Video video = (Video)item;

            detailsHolder.drmView.setVisibility(video.isDrm() ? View.VISIBLE : View.GONE);
            updateTitle(detailsHolder, video);
            updateSubtitle(detailsHolder, video);
            updateRating(detailsHolder, video);
            updateDuration(detailsHolder, video);
            updateBody(detailsHolder, video);

            // Purchase lines are tried in order DTO, then SVOD, then TVOD. The first one that
            // shows something stops the rest; with none, no line is left from a recycled bind.
            ViewUtils.gone(detailsHolder.expirationView);
            // A non-empty restriction skips every purchase line and shows restrictionView instead;
            // only its visibility is changed here.
            if (LangUtils.isEmpty(video.getRestriction()))
            {
                boolean updated = updateDtoInfo(resources, detailsHolder, video);
                if (!updated)
                {
                    updated = updateSvodInfo(resources, detailsHolder, video);
                }
                if (!updated)
                {
                    updateTvodInfo(resources, detailsHolder, video);
                }

                ViewUtils.gone(detailsHolder.restrictionView);
            }
            else
            {
                ViewUtils.visible(detailsHolder.restrictionView);
            }
        }
    }

    private void updateTitle(VideoDetailsHolder holder, Video video)
    {
        holder.getTitle().setText(video.getDetails().getTitle());
    }

    private void updateSubtitle(VideoDetailsHolder holder, Video video)
    {
        VideoDetails videoDetails = video.getDetails();

        List<String> subtitleItems = new ArrayList<String>();

        // Year and country always lead, then up to three genre names from the configuration; year
        // "2010", country "France" and genres a, b, c, d join to "2010, France, a, b, c".
        subtitleItems.addAll(Arrays.asList(videoDetails.getYear(), videoDetails.getCountry()));

        Configuration appConfiguration = AppConfig.getConfiguration();
        if (appConfiguration != null)
        {
            List<String> genres = appConfiguration.getGenres(video.getGenreIds());
            if (genres.size() > 0)
            {
                // at most three genres
                subtitleItems.addAll(genres.subList(0, Math.min(genres.size(), 3)));
            }
        }

        String content = TextUtils.join(", ", subtitleItems);

        holder.getSubtitle().setText(content);
    }

    private void updateBody(VideoDetailsHolder holder, Video video)
    {
        // Lifts any line cap left on the body view so the full description can show.
        holder.getBody().setMaxLines(Integer.MAX_VALUE);
        holder.getBody().setText(video.getDetails().getDescription());
    }

    private void updateRating(VideoDetailsHolder holder, Video video)
    {
        VideoDetails videoDetails = video.getDetails();

        String age = videoDetails.getAgeLimit();
        // An age limit "16" shows as "16+"; an empty one passes null.
        ViewUtils.setTextOrHide(holder.ageView, LangUtils.isNotEmpty(age) ? String.format("%s+", age) : null);
        setRatingOrHide(holder.kpView, videoDetails.getKinopoiskRating());
        setRatingOrHide(holder.imdbView, videoDetails.getImdbRating());
    }

    public static void setRatingOrHide(TextView textView, double rating)
    {
        // A positive rating is formatted to one decimal with the English locale, so the separator
        // is always a dot: 8.14 gives "8.1". Zero or a negative rating passes null.
        String text = rating > 0 ? String.format(Locale.ENGLISH, "%.1f", rating) : null;
        ViewUtils.setTextOrHide(textView, text);
    }

    private void updateDuration(VideoDetailsHolder holder, Video video)
    {
        int duration = video.getDetails().getDuration();
        Resources resources = holder.durationView.getResources();
        // A duration of zero or less passes null instead of a formatted length.
        ViewUtils.setTextOrHide(holder.durationView, duration > 0 ? FormatUtils.formatVideoDuration(resources, duration) : null);
    }

    private boolean updateDtoInfo(Resources resources, VideoDetailsHolder holder, Video video)
    {
        PurchaseInfo purchaseInfo = video.getPurchaseInfo();
        DtoObject dtoObject = purchaseInfo != null ? purchaseInfo.dto : null;

        // subscribed ends true exactly when some subscription in the DTO list is bought; the loop
        // stops at the first bought one, and an empty list leaves it false.
        boolean subscribed = false;
        if (dtoObject != null)
        {
            Iterator<Subscription> iterator = dtoObject.subscriptions.iterator();
            while (iterator.hasNext())
            {
                Subscription subscription = iterator.next();
                subscribed = subscription.isBought;
                if (subscribed)
                {
                    break;
                }
            }
        }

        // Shows a fixed DTO expiration string and returns true, so the SVOD and TVOD lines are
        // skipped.
        if (dtoObject != null && subscribed)
        {
            ViewUtils.visible(holder.expirationView);
            holder.expirationView.setText(resources.getString(R.string.details_expiration_dto));
            return true;
        }

        return false;
    }

    private boolean updateSvodInfo(Resources resources, VideoDetailsHolder holder, Video video)
    {
        // Requires an SVOD video with a non-empty subscription list and a subscription from
        // DomainUtils.findObretroPlus that has an expiration date; any miss returns false so the
        // TVOD line is tried next.
        if (video.isSvod())
        {
            List<Subscription> subscriptions = video.getSubscriptionList();
            if (LangUtils.isNotEmpty(subscriptions))
            {
                Subscription obretroPlus = DomainUtils.findObretroPlus(subscriptions);

                if (obretroPlus != null && LangUtils.isNotEmpty(obretroPlus.expirationDate))
                {
                    Date expiration = ModelUtils.parseDate(obretroPlus.expirationDate);
                    // The date is formatted in MEDIUM style for the default locale.
                    DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);

                    holder.expirationView.setText(resources.getString(
                            R.string.purchase_poster_date,
                            dateFormat.format(expiration)));
                    ViewUtils.visible(holder.expirationView);

                    return true;
                }
            }
        }

        return false;
    }

    private boolean updateTvodInfo(Resources resources, VideoDetailsHolder holder, Video video)
    {
        PurchaseInfo purchaseInfo = video.getPurchaseInfo();
        TvodObject tvodObject = purchaseInfo != null ? purchaseInfo.tvod : null;

        // Same any-bought search as in updateDtoInfo, over the TVOD subscriptions.
        boolean subscribed = false;
        if (tvodObject != null)
        {
            Iterator<Subscription> iterator = tvodObject.subscriptions.iterator();
            while (iterator.hasNext())
            {
                Subscription subscription = iterator.next();
                subscribed = subscription.isBought;
                if (subscribed)
                {
                    break;
                }
            }
        }

        if (tvodObject != null && subscribed)
        {
            // expires is a count of seconds left: -1 shows nothing and returns false, 0 shows the
            // first-time message with the rental period in days, more than three whole days shows
            // a calendar date, and anything else shows a days-hours-minutes length.
            int totalSeconds = tvodObject.expires;
            if (totalSeconds == -1)
            {
                return false;
            }
            else if (totalSeconds == 0)
            {
                ViewUtils.visible(holder.expirationView);
                holder.expirationView.setText(resources.getString(
                        R.string.details_expiration_tvod_first_time,
                        resources.getQuantityString(
                                R.plurals.length_in_days,
                                tvodObject.period,
                                tvodObject.period))
                );
                return true;
            }

            // toDays truncates, so the date form starts at 345600 s, four whole days; 3 days 23
            // hours still takes the length form.
            long totalDays = TimeUnit.SECONDS.toDays(totalSeconds);
            if (totalDays > 3)
            {
                DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
                // The end date is computed from the current clock, so it is only as exact as the
                // device time.
                Date expiration = new Date(System.currentTimeMillis() +
                                            TimeUnit.SECONDS.toMillis(totalSeconds));
                ViewUtils.visible(holder.expirationView);
                holder.expirationView.setText(resources.getString(R.string.details_expiration_tvod_date,
                        dateFormat.format(expiration)));
            }
            else
            {
                // Hours and minutes are the remainders after whole days and whole hours: 200000 s
                // gives 2 days, 55 - 48 = 7 hours and 3333 - 3300 = 33 minutes.
                int hours = (int) (TimeUnit.SECONDS.toHours(totalSeconds) - (24 * totalDays));
                int minutes = (int) (TimeUnit.SECONDS.toMinutes(totalSeconds) -
                        (TimeUnit.SECONDS.toHours(totalSeconds) * 60));

                StringBuilder lengthBuilder = new StringBuilder();
                // Zero parts are left out and the parts that remain are joined by single spaces.
                // For example, 3600 s gives "1 hour", and under a minute gives "0 minutes".
                if (totalDays > 0)
                {
                    lengthBuilder.append(resources.getQuantityString(R.plurals.length_in_days, (int)totalDays, (int)totalDays));
                }
                if (hours > 0)
                {
                    if (lengthBuilder.length() > 0)
                    {
                        lengthBuilder.append(" ");
                    }
                    lengthBuilder.append(resources.getQuantityString(R.plurals.length_in_hours, hours, hours));
                }
                if (minutes > 0 || lengthBuilder.length() == 0)
                {
                    if (lengthBuilder.length() > 0)
                    {
                        lengthBuilder.append(" ");
                    }
                    lengthBuilder.append(resources.getQuantityString(R.plurals.length_in_minutes, minutes, minutes));
                }

                ViewUtils.visible(holder.expirationView);
                holder.expirationView.setText(resources.getString(
                        R.string.details_expiration_tvod_time,
                        lengthBuilder)
                );
            }

            // Reached by both the date and the length forms, so any bought TVOD whose expires is
            // not -1 shows a line.
            return true;
        }

        return false;
    }

    /**
     * Holds the extra TextViews of the details_description layout; the fields are package-private,
     * which lets the injector class in this package assign them.
     */
    public static class VideoDetailsHolder extends BaseVideoDetailsPresenter.ViewHolder
    {
        @InjectView(R.id.details_drm)
        TextView drmView;
        @InjectView(R.id.details_age)
        TextView ageView;
        @InjectView(R.id.details_imdb)
        TextView imdbView;
        @InjectView(R.id.details_kinopoisk)
        TextView kpView;
        @InjectView(R.id.details_duration)
        TextView durationView;

        @InjectView(R.id.details_expiration)
        TextView expirationView;

        @InjectView(R.id.details_restriction)
        TextView restrictionView;

        public VideoDetailsHolder(View view)
        {
            super(view);
            // Fills the annotated fields when the holder is created, so they are set before
            // onBindDescription reads them.
            ButterKnife.inject(this, view);
        }
    }
}
