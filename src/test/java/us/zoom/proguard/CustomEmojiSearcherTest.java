/*
 * Exercises CustomEmojiSearcher with a sticker manager whose web search either runs normally or,
 * when engineAnswers is false, only records the query and returns a made-up request id. The test
 * later answers such a request through PrivateStickerUICallBack. Scheduled searches wait on the
 * main looper, so tests advance it with idle, then read the searched list and the results
 * callback. The anonymous v34 returns a lambda over customEmojiEnabled from M0 and the sticker
 * manager from I, while the filter source reads searchType and filter when asked, letting tests
 * change them between a search and its answer.
 */
package us.zoom.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zipow.videobox.ptapp.IMProtos;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.zoom.zmsg.ptapp.callback.PrivateStickerUICallBack;
import us.zoom.zmsg.ptapp.mgr.MMPrivateStickerMgr;

@RunWith(RobolectricTestRunner.class)
public class CustomEmojiSearcherTest {
  private boolean customEmojiEnabled = true;
  private int searchType = 4;
  private String filter = "smi";
  /**
   * Each query sent, in order, read from the first search attribute of the filter.
   */
  private final List<String> searched = new ArrayList<>();
  /**
   * Passed back by answer so the reply names the most recent request.
   */
  private String lastRequestId;
  /** When false, the test answers the searches in the engine's place. */
  private boolean engineAnswers = true;
  /**
   * Each list handed to the result callback, one per accepted result.
   */
  private final List<List<ji>> results = new ArrayList<>();

  private final MMPrivateStickerMgr stickerMgr = new MMPrivateStickerMgr(Arrays.asList(
      sticker("smile", "f1"), sticker("smirk", "f2"), sticker("wave", "f3"))) {
    @Override
    public String searchCustomEmojiFromWeb(IMProtos.CustomEmojiSearchFilter searchFilter) {
      searched.add(searchFilter.getSearchAtrributes(0).getValue());
      // With engineAnswers off the id is request-N, N being the searches so far, so every request
      // gets a new id.
      lastRequestId = engineAnswers ? super.searchCustomEmojiFromWeb(searchFilter) : "request-" + searched.size();
      return lastRequestId;
    }
  };

  private final CustomEmojiSearcher searcher = new CustomEmojiSearcher(new v34() {
    @Override
    public Messenger M0() {
      return () -> customEmojiEnabled;
    }

    @Override
    public MMPrivateStickerMgr I() {
      return stickerMgr;
    }
  }).setFilterSource(new CustomEmojiSearcher.FilterSource() {
    @Override
    public int getSearchType() {
      return searchType;
    }

    @Override
    public String getFilter() {
      return filter;
    }
  }).setResultCallback(results::add);

  private static IMProtos.StickerInfo sticker(String name, String fileId) {
    return IMProtos.StickerInfo.newBuilder().setEmojiName(name).setFileId(fileId).build();
  }

  private static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Searches for the filter and lets its result come back. */
  private void search(String newFilter) {
    filter = newFilter;
    searcher.scheduleSearch(newFilter);
    idle(500);
  }

  private List<String> shortcutsCollected(List<ji> original) {
    // collectMatches adds to the given list, so this returns the m() of every item afterwards,
    // passed-in ones included.
    searcher.collectMatches(original);
    List<String> shortcuts = new ArrayList<>();
    for (ji item : original) {
      shortcuts.add(item.m());
    }
    return shortcuts;
  }

  @Test
  public void lastScheduledSearchWithin500MsBringsItsEmoji() {
    searcher.register();
    searcher.scheduleSearch("sm");
    // The "sm" search is replaced after 300 ms and never goes out; only "smi" is sent, matching
    // smile and smirk but not wave.
    idle(300);
    searcher.scheduleSearch("smi");
    idle(500);

    assertEquals(Arrays.asList("smi"), searched);
    assertEquals(1, results.size());
    assertEquals(2, results.get(0).size());
    // The full toString pins every field of the first item, with the key joining name and file id
    // by a colon.
    assertEquals("ji{category=CustomEmoji, key=smile:f1, name=smile, label=smile, shortcut=:smile:, fileId=f1}",
        results.get(0).get(0).toString());
    assertEquals(":smirk:", results.get(0).get(1).m());
  }

  @Test
  public void collectMatchesAddsCachedMatchesWithoutRepeats() {
    searcher.register();
    search("smi");
    ji smile = new ji();
    smile.f(":smile:");

    // The list already holds :smile:, so only :smirk: is added; once the filter is sm, an empty
    // list stays empty though both names start with sm.
    assertEquals(Arrays.asList(":smile:", ":smirk:"), shortcutsCollected(new ArrayList<>(Arrays.asList(smile))));
    filter = "sm";
    assertEquals(Arrays.asList(), shortcutsCollected(new ArrayList<>()));
  }

  @Test
  public void staleFailedOrEmptyResultsAreIgnored() {
    searcher.register();
    search("smi");
    engineAnswers = false;
    IMProtos.StickerInfoList wave = IMProtos.StickerInfoList.newBuilder().addStickers(sticker("wave", "f3")).build();

    // Each wav answer below is dropped: the first after searchType became 1, the second after
    // filter moved to wave, the third with ret 5, the fourth after clearSearchKey; the xyz answer
    // has no stickers.
    search("wav");
    searchType = 1;
    answer(0, wave);
    searchType = 4;
    search("wav");
    filter = "wave";
    answer(0, wave);
    search("wav");
    answer(5, wave);
    search("wav");
    searcher.clearSearchKey();
    answer(0, wave);
    search("xyz");
    answer(0, IMProtos.StickerInfoList.getDefaultInstance());

    // Only the first smi search produced a result, and its cached matches survive the ignored
    // answers.
    assertEquals(1, results.size());
    filter = "smi";
    assertEquals(Arrays.asList(":smile:", ":smirk:"), shortcutsCollected(new ArrayList<>()));
  }

  private void answer(int ret, IMProtos.StickerInfoList stickers) {
    // Replies on the callback singleton with the last request id and the current filter as
    // keyword.
    PrivateStickerUICallBack.getInstance().OnSearchCustomEmojis(lastRequestId, ret, filter, stickers);
  }

  @Test
  public void disabledCustomEmojiNeitherListensNorSearches() {
    // With custom emoji disabled, register and the scheduled search do nothing; re-enabled, the
    // search is sent but no result arrives, as nothing listens.
    customEmojiEnabled = false;
    searcher.register();
    searcher.scheduleSearch("smi");
    idle(500);
    assertTrue(searched.isEmpty());

    customEmojiEnabled = true;
    search("smi");
    assertEquals(Arrays.asList("smi"), searched);
    assertTrue(results.isEmpty());
  }

  @Test
  public void unregisterStopsListeningCancelsAndClearsTheCache() {
    searcher.register();
    search("smi");
    searcher.scheduleSearch("smi");
    // The search scheduled just before unregister never runs, and the cache from the first smi
    // search is emptied.
    searcher.unregister();
    idle(500);
    assertEquals(Arrays.asList("smi"), searched);
    assertEquals(Arrays.asList(), shortcutsCollected(new ArrayList<>()));

    search("smi");
    // After unregister the answered search adds no result, so the count stays at the first one.
    assertEquals(1, results.size());
  }
}
