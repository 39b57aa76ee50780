/*
 * Runs debounced web searches for custom emojis and filters the results for a caller.
 * scheduleSearch waits 500 ms, then searchWeb asks the MMPrivateStickerMgr obtained from the host
 * for up to ten matches and records a key built from the call's return value, '#' and the filter.
 * The listener added by register hands each answer to onSearchResult, which accepts it only if the
 * FilterSource reports search type 4 and the same filter, converts the stickers to ji entries,
 * replaces cachedResults and notifies the ResultCallback. collectMatches later merges matching
 * cached entries into a caller's list. Call register, setFilterSource and setResultCallback before
 * searching, and unregister when done.
 */
package us.zoom.proguard;

import android.os.Handler;

import com.zipow.videobox.emoji.EmojiParseHandler;
import com.zipow.videobox.ptapp.IMProtos;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import us.zoom.libtools.utils.ZmOsUtils;
import us.zoom.zmsg.ptapp.callback.PrivateStickerUICallBack;
import us.zoom.zmsg.ptapp.mgr.MMPrivateStickerMgr;

/**
 * 自定义表情搜索器
 * 功能：封装自定义表情的Web搜索和缓存过滤逻辑
 */
public class CustomEmojiSearcher {

    /**
     * Only read: supplies the isCustomEmojiEnable check and the MMPrivateStickerMgr.
     */
    private final v34 host;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * this searcher; the delayed web search runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Entries from the latest accepted web result; replaced as a whole by onSearchResult and
     * emptied by unregister.
     */
    private final List<ji> cachedResults = new LinkedList<>();
    /**
     * Holds '<returned value>#<filter>' from the last web request; a result is accepted only when
     * the key rebuilt from it equals this.
     */
    private String searchKey;
    private ResultCallback resultCallback;
    private FilterSource filterSource;

    private final PrivateStickerUICallBack.SimpleZoomPrivateStickerUIListener uiListener =
            new PrivateStickerUICallBack.SimpleZoomPrivateStickerUIListener() {
                @Override
                public void OnSearchCustomEmojis(String searchKey, int ret,
                                                 String modifiedSearchKey, IMProtos.StickerInfoList voStickerInfos) {
                    super.OnSearchCustomEmojis(searchKey, ret, modifiedSearchKey, voStickerInfos);
                    // Every search callback is forwarded; onSearchResult decides whether it
                    // belongs to the current request.
                    onSearchResult(searchKey, ret, voStickerInfos);
                }
            };

    /**
     * 构造函数
     * @param host 宿主实例，提供PrivateStickerMgr等依赖
     */
    public CustomEmojiSearcher(v34 host) {
        this.host = host;
    }

    /**
     * 调度搜索请求（500ms防抖）
     * @param filter 搜索关键词
     */
    public void scheduleSearch(String filter) {
        if (!host.M0().isCustomEmojiEnable()) {
            return;
        }
        // Cancels any pending search, so only the last filter within 500 ms is sent; typing 's',
        // 'sm', 'smi' in quick succession yields one search for 'smi'.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchWeb(filter);
            }
        }, 500);
    }

    /**
     * 注册UI回调监听器
     * @return 自身引用，支持链式调用
     */
    public CustomEmojiSearcher register() {
        // The listener is added only when custom emoji is enabled, so while it is disabled no
        // results reach onSearchResult.
        if (host.M0().isCustomEmojiEnable()) {
            PrivateStickerUICallBack.getInstance().addListener(uiListener);
        }
        return this;
    }

    private void searchWeb(String filter) {
        MMPrivateStickerMgr privateStickerMgr = host.I();
        // Without a manager nothing is sent and searchKey keeps its previous value.
        if (privateStickerMgr == null) {
            return;
        }
        // One search attribute of type 1 carrying the filter text, a page size of 10 and an empty
        // searchAfter, so only the first page is requested.
        IMProtos.CustomEmojiSearchFilter searchFilter = IMProtos.CustomEmojiSearchFilter.newBuilder()
                .addSearchAtrributes(IMProtos.CustomEmojiSearchAttribute.newBuilder()
                        .setType(1).setValue(filter).build())
                .setPageSize(10).setSearchAfter("").build();
        // A return value of 'r1' with filter 'smi' stores 'r1#smi'; a null return becomes an empty
        // prefix, giving '#smi'.
        searchKey = StringUtils.nullToEmpty(privateStickerMgr.searchCustomEmojiFromWeb(searchFilter)) + "#" + filter;
    }

    /**
     * 注销UI回调监听器并清除缓存
     */
    public void unregister() {
        // Runs without checking isCustomEmojiEnable; searchKey, filterSource and resultCallback
        // are left as they were.
        PrivateStickerUICallBack.getInstance().removeListener(uiListener);
        handler.removeCallbacksAndMessages(null);
        cachedResults.clear();
    }

    private void onSearchResult(String searchKey, int errCode, IMProtos.StickerInfoList voStickerInfos) {
        // Results are ignored unless a FilterSource is set and reports search type 4.
        if (filterSource == null) {
            return;
        }
        if (filterSource.getSearchType() != 4) {
            return;
        }
        // The key is rebuilt from the callback's searchKey and the filter the source holds now:
        // with 'r1' and 'smi' it is 'r1#smi' and matches, but if the filter has since become
        // 'smil' the stale result is dropped. A nonzero error code or a null list is dropped too.
        if (StringUtils.isSame(StringUtils.nullToEmpty(searchKey) + "#"
                + StringUtils.nullToEmpty(filterSource.getFilter()), this.searchKey)
                && errCode == 0 && voStickerInfos != null) {
            // An empty sticker list returns before the cache is cleared, so the previous entries
            // stay.
            if (CollectionUtils.isEmpty(voStickerInfos.getStickersList())) {
                return;
            }
            List<ji> newEmojis = new LinkedList<>();
            for (IMProtos.StickerInfo sticker : voStickerInfos.getStickersList()) {
                // Stickers without a name are skipped; if all are skipped the cache is still
                // cleared but no callback fires.
                if (sticker.getEmojiName() == null) {
                    continue;
                }
                ji block = new ji();
                block.a(EmojiParseHandler.SpecialCategory.CustomEmoji.name());
                block.d(sticker.getEmojiName() + ":" + sticker.getFileId());
                block.e(sticker.getEmojiName());
                block.a((CharSequence) sticker.getEmojiName());
                block.f(":" + sticker.getEmojiName() + ":");
                block.c(sticker.getFileId());
                newEmojis.add(block);
            }
            cachedResults.clear();
            cachedResults.addAll(newEmojis);
            if (!newEmojis.isEmpty() && resultCallback != null) {
                resultCallback.onResults(newEmojis);
            }
        }
    }

    /**
     * 从缓存中过滤匹配的表情并去重
     * @param original 原始数据列表，过滤结果追加到此列表
     */
    public void collectMatches(List<ji> original) {
        String filter = filterSource != null ? filterSource.getFilter() : null;
        // Filters shorter than 3 characters, or an empty cache, leave the caller's list untouched,
        // without even the de-duplication below.
        if (filter == null || filter.length() < 3 || cachedResults.isEmpty()) {
            return;
        }
        for (ji data : cachedResults) {
            // Case-sensitive substring match of each cached entry's m() against the filter;
            // matches are appended after the caller's existing items.
            if (!StringUtils.isEmpty(data.m()) && !StringUtils.isEmpty(filter) && data.m().contains(filter)) {
                original.add(data);
            }
        }
        // Both branches keep the first item for each m() value across the whole list, including
        // items the caller already had, and preserve order; the stream branch needs the Android N
        // stream API.
        if (ZmOsUtils.isAtLeastN()) {
            List<ji> distinct = original.stream()
                    .filter(distinctBy(ji::m))
                    .collect(Collectors.toList());
            original.clear();
            original.addAll(distinct);
        } else {
            // Fallback for older releases: a seen-set drives in-place removal of later duplicates,
            // while null items are skipped and stay in the list.
            Set<String> shortCuts = new LinkedHashSet<>(original.size());
            Iterator<ji> iterator = original.iterator();
            while (iterator.hasNext()) {
                ji item = iterator.next();
                if (item == null) {
                    continue;
                }
                if (shortCuts.contains(item.m())) {
                    iterator.remove();
                } else {
                    shortCuts.add(item.m());
                }
            }
        }
    }

    /**
     * Returns a stateful predicate for which set.add is false on keys already seen; each call
     * makes a fresh set, so one predicate serves a single stream.
     */
    private static <T> Predicate<T> distinctBy(Function<? super T, ?> fun) {
        Set<Object> set = ConcurrentHashMap.newKeySet();
        return obj -> set.add(fun.apply(obj));
    }

    public CustomEmojiSearcher setResultCallback(ResultCallback callback) {
        this.resultCallback = callback;
        return this;
    }

    public CustomEmojiSearcher setFilterSource(FilterSource source) {
        this.filterSource = source;
        return this;
    }

    public void clearSearchKey() {
        // Discards the key recorded by searchWeb; onSearchResult then compares incoming results
        // against null until the next search.
        this.searchKey = null;
    }

    /**
     * Web搜索结果回调接口
     */
    public interface ResultCallback {
        /**
         * 搜索结果返回时回调
         * @param results 匹配的emoji列表，调用方自行决定UI更新逻辑
         */
        void onResults(List<ji> results);
    }

    /**
     * 过滤来源接口
     */
    public interface FilterSource {
        int getSearchType();
        /**
         * Read when a result arrives and by collectMatches, so it must report the current filter,
         * not the one that was searched.
         */
        String getFilter();
    }
}
