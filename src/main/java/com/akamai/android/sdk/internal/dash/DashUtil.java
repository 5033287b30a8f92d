/*
 * Walks a parsed DASH manifest tree of Mpd, Period, AdaptationSet and representation nodes to
 * count segments, find the segment description or BaseURL that applies to a node, and resolve
 * URLs. findAncestor is the shared lookup: it climbs parent links until some level holds a segment
 * base of the requested type. countSegments and getBaseUrlOrDefault both rely on it.
 */
package com.akamai.android.sdk.internal.dash;

import android.text.TextUtils;

import com.akamai.android.sdk.internal.dash.util.UriUtil;

import java.util.HashSet;
import java.util.List;

class DashUtil {

    /**
     * Counts downloadable segments across all periods. Each SegmentList, SegmentTemplate or
     * single-file BaseURL is counted once, however many representations inherit it.
     */
    static int countSegments(final Mpd mpd) {
        int segments = 0;
        // Shared across all periods, so a base reached from several representations or periods is
        // counted once; membership follows SegmentBase's equals and hashCode.
        HashSet<SegmentBase> segmentBaseList = new HashSet<>();
        for (Period period : mpd.getPeriods()) {
            final List<AdaptationSet> adaptationSets = period.getAdaptationSets();

            for (final AdaptationSet set : adaptationSets) {
                for (RepresentationElement representation : set.getRepresentations()) {
                    // Each lookup climbs from the representation, so an element declared at a
                    // higher level applies to every representation below it.
                    final SegmentList segmentList = (SegmentList) findAncestor(representation, SegmentList.class);
                    final SegmentTemplate template = (SegmentTemplate) findAncestor(representation, SegmentTemplate.class);
                    final BaseUrlElement baseUrl = (BaseUrlElement) findAncestor(representation, BaseUrlElement.class);

                    if (segmentList != null && !segmentBaseList.contains(segmentList)) {
                        segments += segmentList.getSegmentUrls().size();
                        segmentBaseList.add(segmentList);
                    }

                    if (template != null && !segmentBaseList.contains(template)) {
                        if (template.getSegmentTimeline() != null) {
                            // With a timeline, each timeline entry counts as one segment.
                            segments += template.getSegmentTimeline().getEntries().size();
                        } else {
                            // The period's length is used when positive. Otherwise the whole
                            // presentation duration is used.
                            long durationMs = getPeriodDurationMs(mpd, period);
                            if (durationMs <= 0) {
                                durationMs = mpd.getMediaPresentationDuration();
                            }
                            // Template duration is in timescale units; for example, duration 4000
                            // at timescale 1000 gives 4000 ms, so a 60000 ms period counts 15
                            // segments. The division drops a partial last segment, so 62000 ms
                            // also counts 15.
                            int segmentDurationMs = (int) (template.getDuration() * 1000 / template.getTimescale());
                            segments += (int) (durationMs / segmentDurationMs);
                        }
                        segmentBaseList.add(template);
                    }

                    // a single-file representation counts once; a BaseURL above a list or
                    // template is only their base
                    if (baseUrl != null && segmentList == null && template == null
                            && !segmentBaseList.contains(baseUrl)) {
                        segments += 1;
                        segmentBaseList.add(baseUrl);
                    }
                }
            }
        }

        return segments;
    }

    /**
     * A period lasts until the next one starts, or else until the end of the presentation; a next
     * period without a later start does not end it.
     */
    static long getPeriodDurationMs(final Mpd mpd, final Period period) {
        final List<Period> periods = mpd.getPeriods();
        // The next period in list order is the candidate end.
        final int next = periods.indexOf(period) + 1;
        long endMs = mpd.getMediaPresentationDuration();
        // For example, with periods starting at 0 and 30000 and a presentation duration of 90000,
        // the first lasts 30000 and the second 60000.
        if (next < periods.size() && periods.get(next).getStart() > period.getStart()) {
            endMs = periods.get(next).getStart();
        }
        return endMs - period.getStart();
    }

    /**
     * Checks the node's own segment bases for clazz, then its parent's, through AdaptationSet and
     * Period. At the Mpd only a BaseURL request is answered, from the Mpd's own BaseURL. Any other
     * node type, or a null parent, ends the search with null.
     */
    static <T extends SegmentBase> SegmentBase findAncestor(DashNode node, Class<T> clazz) {
        if (node == null) {
            return null;
        } else if (node instanceof RepresentationElement) {
            RepresentationElement representationElement = (RepresentationElement) node;
            if (representationElement.getSegmentBase(clazz) != null) {
                return representationElement.getSegmentBase(clazz);
            } else {
                return findAncestor(node.getParent(), clazz);
            }
        } else if (node instanceof AdaptationSet) {
            AdaptationSet adaptationSet = (AdaptationSet) node;
            if (adaptationSet.getSegmentBase(clazz) != null) {
                return adaptationSet.getSegmentBase(clazz);
            } else {
                return findAncestor(node.getParent(), clazz);
            }
        } else if (node instanceof Period) {
            Period period = (Period) node;
            if (period.getSegmentBase(clazz) != null) {
                return period.getSegmentBase(clazz);
            } else {
                return findAncestor(node.getParent(), clazz);
            }
        } else {
            if (node instanceof Mpd) {
                // Holds when clazz is BaseUrlElement or a subclass of it.
                if (BaseUrlElement.class.isAssignableFrom(clazz)) {
                    return ((Mpd) node).getBaseUrl();
                }
            }
        }
        return null;
    }

    static String resolveUrl(final String urlStr, final String base) {
        // The argument order flips here because UriUtil.resolve takes the base first.
        return UriUtil.resolve(base, urlStr);
    }

    /**
     * Falls back to defaultBaseUrl when no BaseURL applies or the nearest one is empty; an empty
     * BaseURL at a lower level is not passed over for a non-empty one higher up.
     */
    static String getBaseUrlOrDefault(final DashNode node, final String defaultBaseUrl) {
        final BaseUrlElement baseUrlElement = (BaseUrlElement) findAncestor(node, BaseUrlElement.class);
        String baseUrl = defaultBaseUrl;

        if (baseUrlElement != null && !TextUtils.isEmpty(baseUrlElement.getUrl())) {
            baseUrl = baseUrlElement.getUrl();
        }

        return baseUrl;
    }
}
