/*
 * Drives an in-game memory monitor screen with four tabs, built from panels, buttons and widgets
 * whose positions are recomputed while drawing. Each client tick counts time, starts background
 * refreshes of per-mod memory data, re-sorts the cached mod list and, on the server tab, asks the
 * server for a fresh snapshot. Each frame fills the backdrop, draws the main panel, refreshes the
 * cached content rectangle and then draws only the active tab. The mods tab shares state with
 * input handling: rendering records the hovered row and how many rows fit, and clicks and wheel
 * scrolling read those values back. Analysis buttons start the histogram and heap-dump analyzers,
 * and the screen only polls their state.
 */
package com.bradero.memorycatcher.client.screen;

import com.bradero.memorycatcher.MemoryCatcher;
import com.bradero.memorycatcher.client.net.ClientServerMemory;
import com.bradero.memorycatcher.client.screen.widgets.MemoryBarWidget;
import com.bradero.memorycatcher.client.screen.widgets.MemoryGraphWidget;
import com.bradero.memorycatcher.client.ui.MCButton;
import com.bradero.memorycatcher.client.ui.MCLabel;
import com.bradero.memorycatcher.client.ui.MCPanel;
import com.bradero.memorycatcher.client.ui.UITheme;
import com.bradero.memorycatcher.core.ClassHistogramAnalyzer;
import com.bradero.memorycatcher.core.HeapDumpAnalyzer;
import com.bradero.memorycatcher.core.MemoryHistory;
import com.bradero.memorycatcher.core.MemoryMonitor;
import com.bradero.memorycatcher.core.MemorySnapshot;
import com.bradero.memorycatcher.core.MetaspaceEstimator;
import com.bradero.memorycatcher.core.ModMemoryTracker;
import com.bradero.memorycatcher.network.ServerMemoryRequestPayload;
import com.bradero.memorycatcher.network.ServerMemorySnapshotPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 主监控页面。
 * <p>
 * 4 个标签页：
 * <ul>
 *   <li><b>概览</b> - 堆内存仪表盘 + GC 统计</li>
 *   <li><b>模组分析</b> - 每模组内存列表（浅堆 + 元空间 + 保留堆），含数据获取按钮</li>
 *   <li><b>历史</b> - 内存图表</li>
 *   <li><b>服务端</b> - 服务端汇总数据</li>
 * </ul>
 */
public class MemoryScreen extends Screen {

    // -------------------------------------------------------------------------
    // 常量
    // -------------------------------------------------------------------------

    private static final int MARGIN = 16;

    /**
     * Header height used by the layout cache. Together with TAB_HEIGHT and a 4 px gap it places
     * the content area 62 px below the main panel's top edge.
     */
    private static final int HEADER_H = 36;
    /**
     * Shared by the tab buttons and the layout cache, so changing it moves both the tab bar and
     * the content area below it.
     */
    private static final int TAB_HEIGHT = 22;
    /**
     * Pixel height of one mod row. The mods list uses it for row spacing, for the hover hit test,
     * for the visible-row count and for the pinned total row at the bottom.
     */
    private static final int ROW_HEIGHT = 16;

    // -------------------------------------------------------------------------
    // 标签页类型
    // -------------------------------------------------------------------------

    enum Tab {
        /**
         * The declaration order matters: tab buttons are created by iterating values(), so index i
         * in tabButtons always matches Tab.values()[i]. Reordering the constants reorders the tab
         * bar.
         */
        OVERVIEW("screen.memorycatcher.tab.overview"),
        MODS("screen.memorycatcher.tab.mods"),
        HISTORY("screen.memorycatcher.tab.history"),
        SERVER("screen.memorycatcher.tab.server");

        /**
         * Language key used both for the tab button label and for the empty and chart panel titles
         * on the history and server tabs.
         */
        final String translationKey;

        Tab(String key) {
            this.translationKey = key;
        }
    }

    /**
     * Button order in the sort row follows this declaration order, and updateSortButtonStates
     * relies on sortButtons[i] matching values()[i].
     */
    enum SortMode {
        NAME_ASC, SHALLOW_DESC, METASPACE_DESC, RETAINED_DESC, TOTAL_DESC;

        /**
         * Builds the label key from the lowercase constant name, so TOTAL_DESC becomes
         * "screen.memorycatcher.mods.sort.total_desc". Renaming a constant changes its key.
         */
        public String getI18nKey() {
            return "screen.memorycatcher.mods.sort." + name().toLowerCase();
        }
    }

    // -------------------------------------------------------------------------
    // 状态
    // -------------------------------------------------------------------------

    private Tab currentTab = Tab.OVERVIEW;

    // UI 组件
    private MCPanel mainPanel;
    private MCPanel overviewPanel;
    private MCPanel gcPanel;
    private MCPanel historyStatsPanel;
    private MCPanel analysisSummaryPanel;
    /**
     * One bar instance is shared by the overview and server tabs. Each of them sets its position,
     * size and values right before drawing it.
     */
    private MemoryBarWidget heapBar;
    private MemoryGraphWidget historyGraph;
    /**
     * Indexed in parallel with Tab.values(). The active flag disables the current tab's button so
     * it reads as selected, and the underline indicator looks up the same index.
     */
    private MCButton[] tabButtons;

    // 模组标签页状态
    private int modsScrollOffset = 0;
    /**
     * Written by renderModsList on every mods-tab frame and read by mouseScrolled to clamp the
     * offset. It starts at 1 so that scrolling before the first render still has a valid page
     * size.
     */
    private int modsVisibleRows = 1;
    /**
     * Default sort puts the largest combined estimate first.
     */
    private SortMode sortMode = SortMode.TOTAL_DESC;

    // 模组标签页按钮
    private MCButton btnShallowAnalysis;
    private MCButton btnHeapDump;
    private MCButton btnRefresh;
    private MCButton[] sortButtons;

    // 悬停状态
    private int hoveredModIndex = -1;
    /**
     * Eased fade value, from 0 to 1, for the hovered row's highlight. It restarts at 0.3 whenever
     * the mouse moves to a different row.
     */
    private float rowHoverAnim = 0f;
    /**
     * Remembers which row the fade belongs to, so the animation only restarts when the hovered row
     * changes rather than on every frame.
     */
    private int lastHoveredIndex = -1;

    // 刷新计时器：每 60 tick 刷新一次模组内存数据
    // 分析进行中时加快到更频繁轮询，以便及时检测完成。
    private int tickCounter = 0;
    /**
     * The tick counter is taken modulo this interval, so at 20 ticks per second a refresh starts
     * every 3 seconds.
     */
    private static final int REFRESH_INTERVAL = 60;       // ~3 秒
    /**
     * Because the same counter is shared, switching intervals mid-run just fires at the next
     * multiple, e.g. counter 40 fires under the fast interval but not under the slow one.
     */
    private static final int FAST_REFRESH_INTERVAL = 20;   // ~1 秒（分析期间）

    // 排序模组缓存（避免每帧重新排序）— 在 tick 中按需重建
    private List<ModMemoryTracker.ModMemoryInfo> cachedSortedMods = new ArrayList<>();
    /**
     * Set after a refresh or a sort change and cleared by tick once the cache is rebuilt. Starting
     * true makes the first tick sort even before any data change.
     */
    private boolean sortDirty = true;

    // 内容区域布局缓存（由 updateLayoutCache() 计算）
    private int cachedContentX, cachedContentY, cachedContentW, cachedContentH;
    // -------------------------------------------------------------------------
    // 构造函数
    // -------------------------------------------------------------------------

    public MemoryScreen() {
        // The same key is resolved again in init for the main panel's title.
        super(Component.translatable("screen.memorycatcher.title"));
    }

    // -------------------------------------------------------------------------
    // 初始化
    // -------------------------------------------------------------------------

    @Override
    protected void init() {
        // Runs the base Screen setup before any widgets are added, because everything below
        // registers widgets through addRenderableWidget.
        super.init();

        int panelX = MARGIN;
        int panelY = MARGIN;
        // The main panel fills the window minus a 16 px margin on every side, e.g. an 854×480
        // window gives an 822×448 panel.
        int panelW = width - MARGIN * 2;
        int panelH = height - MARGIN * 2;

        mainPanel = new MCPanel(panelX, panelY, panelW, panelH)
                .setTitle(I18n.get("screen.memorycatcher.title"))
                .setCollapsible(false);

        // 标签按钮栏
        int tabWidth = 90;
        int tabSpacing = 8;
        // Four 90 px tabs with three 8 px gaps take 384 px in total.
        int totalTabWidth = tabWidth * Tab.values().length + tabSpacing * (Tab.values().length - 1);
        // Centers the tab row in the panel; for a 600 px wide panel the first tab starts 108 px
        // from its left edge.
        int tabStartX = panelX + (panelW - totalTabWidth) / 2;
        int tabY = panelY + 26;

        tabButtons = new MCButton[Tab.values().length];
        // Each lambda captures its own Tab constant, so a click always switches to the tab at that
        // index.
        for (int i = 0; i < Tab.values().length; i++) {
            Tab tab = Tab.values()[i];
            int bx = tabStartX + i * (tabWidth + tabSpacing);
            // The height is passed to create and then set again with setHeight, for both tab and
            // action buttons.
            MCButton btn = MCButton.create(bx, tabY, tabWidth, TAB_HEIGHT,
                    Component.translatable(tab.translationKey),
                    b -> switchTab(tab));
            btn.setHeight(TAB_HEIGHT);
            tabButtons[i] = btn;
            addRenderableWidget(btn);
        }

        // 主题切换按钮（右上角）
        MCButton themeBtn = MCButton.create(panelX + panelW - 72, panelY + 4, 64, 18,
                Component.literal(UITheme.getMode() == UITheme.Mode.DARK ? "☾ Dark" : "☀ Light"),
                b -> {
                    // Flips the global theme mode between dark and light.
                    UITheme.setMode(UITheme.getMode() == UITheme.Mode.DARK
                            ? UITheme.Mode.LIGHT : UITheme.Mode.DARK);
                    // Re-runs init so every widget, including this button's own label, is created
                    // again under the new mode.
                    rebuildWidgets();
                });
        themeBtn.setHeight(18);
        addRenderableWidget(themeBtn);

        // 内容面板
        int contentX = panelX + 18;
        // These init-time content coordinates only seed the sub-panels and widgets. While drawing,
        // the tabs use the layout cache computed from the main panel instead.
        int contentY = tabY + TAB_HEIGHT + 16;
        int contentW = panelW - 36;
        // Whatever height remains below the tab row, less a 20 px bottom pad. It is used here only
        // to size the history graph widget before its first render.
        int contentH = panelH - (contentY - panelY) - 20;

        // 概览子面板
        overviewPanel = new MCPanel(contentX, contentY, contentW, 80)
                .setTitle(I18n.get("screen.memorycatcher.overview.heap_title"))
                .setCollapsible(true);
        // Initial vertical offsets (88 and 161) stack the overview panels, but renderOverviewTab
        // repositions each one below the previous panel's effective height.
        gcPanel = new MCPanel(contentX, contentY + 88, contentW, 65)
                .setTitle(I18n.get("screen.memorycatcher.overview.gc_title"))
                .setCollapsible(true);
        historyStatsPanel = new MCPanel(contentX, contentY + 161, contentW, 50)
                .setTitle(I18n.get("screen.memorycatcher.overview.history_title"))
                .setCollapsible(true);
        // Starts at the same spot as the heap panel because it is always moved to the running
        // nextY before it is drawn.
        analysisSummaryPanel = new MCPanel(contentX, contentY, contentW, 90)
                .setTitle(I18n.get("screen.memorycatcher.overview.analysis_title"))
                .setCollapsible(true);

        // 组件
        heapBar = new MemoryBarWidget(contentX + 12, contentY + 26, contentW - 24, 18);
        // Sized to the whole content area for now; renderHistoryTab shrinks it to fit inside the
        // graph panel with padding.
        historyGraph = new MemoryGraphWidget(contentX, contentY, contentW, contentH);

        // 模组标签页按钮（操作按钮与排序模式切换）
        initModsTabButtons(contentX, contentY, contentW);

        // 初始按钮状态
        updateTabButtonStates();
        // Hides the mods-only buttons unless the mods tab is current. This matters after a theme
        // rebuild, where currentTab is kept but every widget is recreated.
        updateModsButtonVisibility();

        // 强制填充排序缓存
        sortDirty = true;
        // Builds the list immediately so the first frame has rows without waiting for a tick.
        rebuildSortedMods();
    }

    /**
     * 创建模组标签页的操作按钮和排序开关。
     */
    private void initModsTabButtons(int contentX, int contentY, int contentW) {
        // Action buttons are 120 px wide with 10 px gaps, so the refresh button starts 260 px from
        // the content edge.
        int btnW = 120;
        int btnH = 20;
        int btnY = contentY;
        int btnSpacing = 10;

        btnShallowAnalysis = MCButton.create(contentX, btnY, btnW, btnH,
                Component.translatable("screen.memorycatcher.mods.btn.shallow"),
                b -> onShallowAnalysisClick());
        btnShallowAnalysis.setHeight(btnH);
        addRenderableWidget(btnShallowAnalysis);

        btnHeapDump = MCButton.create(contentX + btnW + btnSpacing, btnY, btnW, btnH,
                Component.translatable("screen.memorycatcher.mods.btn.heapdump"),
                b -> onHeapDumpClick());
        btnHeapDump.setHeight(btnH);
        addRenderableWidget(btnHeapDump);

        // The refresh button is narrower (80 px) than the two analysis buttons.
        btnRefresh = MCButton.create(contentX + (btnW + btnSpacing) * 2, btnY, 80, btnH,
                Component.translatable("screen.memorycatcher.mods.btn.refresh"),
                b -> {
                    // Disables the button and switches its label while the background refresh
                    // runs, so repeated clicks cannot stack refreshes.
                    btnRefresh.active = false;
                    btnRefresh.setMessage(
                            Component.translatable("screen.memorycatcher.mods.btn.refreshing"));
                    // The tracker refresh runs on the common ForkJoin pool, off the client thread.
                    CompletableFuture.runAsync(() -> {
                        ModMemoryTracker.getInstance().refresh();
                        // The completion work is handed back to the client thread through
                        // Minecraft.execute, so the dirty flag and widget state change on the same
                        // thread that ticks and renders.
                        Minecraft.getInstance().execute(() -> {
                            sortDirty = true;
                            btnRefresh.active = true;
                            btnRefresh.setMessage(
                                    Component.translatable("screen.memorycatcher.mods.btn.refresh"));
                        });
                    });
                });
        btnRefresh.setHeight(btnH);
        addRenderableWidget(btnRefresh);

        // 排序模式切换
        int sortY = btnY + btnH + 8;
        int sortBtnW = 64;
        int sortSpacing = 6;
        // Six-button row: with 64 px buttons and 6 px gaps, mode i sits at contentX + i·70, so the
        // last of the five modes starts 280 px in.
        var modes = SortMode.values();
        sortButtons = new MCButton[modes.length];
        for (int i = 0; i < modes.length; i++) {
            SortMode mode = modes[i];
            MCButton sb = MCButton.create(
                    contentX + i * (sortBtnW + sortSpacing), sortY,
                    sortBtnW, 16,
                    Component.translatable(mode.getI18nKey()),
                    b -> {
                        // Sorting runs right away instead of waiting for the next tick. The scroll
                        // resets to the top because the old offset points into a list in a
                        // different order.
                        sortMode = mode;
                        // Scrolling back to the top matches what switchTab does on a tab change.
                        modsScrollOffset = 0;
                        sortDirty = true;
                        rebuildSortedMods();
                        updateSortButtonStates();
                    });
            sb.setHeight(16);
            sortButtons[i] = sb;
            addRenderableWidget(sb);
        }

        // Marks the default sort mode's button as selected right after creation.
        updateSortButtonStates();
    }

    // -------------------------------------------------------------------------
    // 标签页管理
    // -------------------------------------------------------------------------

    private void switchTab(Tab tab) {
        // The mods scroll position is cleared on every tab switch, so returning to the mods tab
        // always starts at the first row.
        currentTab = tab;
        modsScrollOffset = 0;
        updateTabButtonStates();
        updateModsButtonVisibility();
        // Entering the server tab sends a request at once. After that, tick repeats the request
        // every 40 ticks while the tab stays open.
        if (tab == Tab.SERVER) requestServerMemory();
    }

    private void updateTabButtonStates() {
        for (int i = 0; i < tabButtons.length; i++) {
            // An inactive button marks the current tab; all the other buttons stay clickable.
            tabButtons[i].active = Tab.values()[i] != currentTab;
        }
    }

    private void updateSortButtonStates() {
        // Guards the call during early init, before the sort row exists.
        if (sortButtons == null) return;
        var modes = SortMode.values();
        for (int i = 0; i < sortButtons.length; i++) {
            sortButtons[i].active = modes[i] != sortMode;
        }
    }

    /**
     * 仅在模组标签页激活时显示/隐藏模组标签页按钮。
     */
    private void updateModsButtonVisibility() {
        boolean modsTab = (currentTab == Tab.MODS);
        // Each null check lets this run before initModsTabButtons has created the buttons.
        if (btnShallowAnalysis != null) btnShallowAnalysis.visible = modsTab;
        if (btnHeapDump != null) btnHeapDump.visible = modsTab;
        if (btnRefresh != null) btnRefresh.visible = modsTab;
        if (sortButtons != null) {
            for (MCButton sb : sortButtons) sb.visible = modsTab;
        }
    }

    // -------------------------------------------------------------------------
    // 分析操作
    // -------------------------------------------------------------------------

    private void onShallowAnalysisClick() {
        // Shared analyzer instance; its isAnalyzing flag is what the button state, the status text
        // and tick's polling speed all read.
        ClassHistogramAnalyzer analyzer = ClassHistogramAnalyzer.getInstance();
        // Ignores clicks while a histogram run is already in progress; the button is also disabled
        // in that state by updateAnalysisButtonStates.
        if (analyzer.isAnalyzing()) return;
        // Runs the histogram pass and then refreshes the tracker on a background thread. The sort
        // cache picks up the new data on tick's 10-tick rebuild, since no dirty flag is set here.
        CompletableFuture.runAsync(() -> {
            analyzer.analyze();
            ModMemoryTracker.getInstance().refresh();
        });
    }

    private void onHeapDumpClick() {
        HeapDumpAnalyzer analyzer = HeapDumpAnalyzer.getInstance();
        // The state is read once and kept in st, so the checks below test the state from before
        // any reset in this method.
        var st = analyzer.getState();
        // 如果状态可能是卡死的，检查并重置而不是盲目等待完成。
        if (st == HeapDumpAnalyzer.State.DUMPING || st == HeapDumpAnalyzer.State.PARSING) {
            // A dump or parse that is not stuck ends the click with no action.
            if (!analyzer.isStuck()) return; // 仍在运行
            MemoryCatcher.LOGGER.warn("HeapDumpAnalyzer: stuck state detected ({}), forcing reset", st);
            analyzer.resetState();
        }
        // A finished or failed run is reset first, so a new analysis can start from a fresh state.
        if (st == HeapDumpAnalyzer.State.COMPLETE || st == HeapDumpAnalyzer.State.ERROR) {
            analyzer.resetState();
        }
        // Reached when the analyzer was idle, finished, failed, or stuck and was just reset. A
        // stuck reset keeps st at DUMPING or PARSING, so the second check does not reset it twice.
        analyzer.startAnalysis();
    }

    // -------------------------------------------------------------------------
    // Tick - 刷新模组内存数据
    // -------------------------------------------------------------------------

    @Override
    public void tick() {
        // The counter only increases and is never reset, so every period below is measured against
        // the same running count.
        super.tick();
        tickCounter++;

        // 在异步线程上触发定期刷新，以避免阻塞游戏线程驱动的 UI。
        boolean analyzing = ClassHistogramAnalyzer.getInstance().isAnalyzing()
                || HeapDumpAnalyzer.getInstance().getState() == HeapDumpAnalyzer.State.DUMPING
                || HeapDumpAnalyzer.getInstance().getState() == HeapDumpAnalyzer.State.PARSING;

        // While either analyzer is busy, the tracker is polled three times as often, so finished
        // results reach the list sooner.
        int interval = analyzing ? FAST_REFRESH_INTERVAL : REFRESH_INTERVAL;
        // The refresh is only started here and is not awaited; its results show up on a later sort
        // rebuild.
        if (tickCounter % interval == 0) {
            CompletableFuture.runAsync(() ->
                    ModMemoryTracker.getInstance().refresh());
        }

        // 仅在脏标记设置时（数据刷新后）或每 10 tick 重建排序缓存
        if (sortDirty || (tickCounter % 10 == 0)) {
            // Rebuilding at least every 10 ticks catches tracker changes from the background
            // refreshes, which never set sortDirty themselves.
            rebuildSortedMods();
            sortDirty = false;
        }

        // Keeps the server tab's data current at about a two-second cadence, but only while that
        // tab is showing.
        if (currentTab == Tab.SERVER && tickCounter % 40 == 0) requestServerMemory();
    }

    /**
     * 从服务器请求内存数据。失败不影响 GUI 功能。
     */
    private void requestServerMemory() {
        // Without a live connection, for example before joining a world, no packet is sent.
        if (minecraft == null || minecraft.getConnection() == null) return;
        try {
            // The reply is not handled here. The server tab reads whatever ClientServerMemory last
            // stored, and shows a no-data panel until something arrives.
            PacketDistributor.sendToServer(ServerMemoryRequestPayload.INSTANCE);
        } catch (Exception e) {
            // 忽略发送失败
        }
    }

    // -------------------------------------------------------------------------
    // 排序模组缓存
    // -------------------------------------------------------------------------

    private void rebuildSortedMods() {
        // The tracker's current per-mod view, keyed by a string; only its values are used here.
        Map<String, ModMemoryTracker.ModMemoryInfo> snapshot =
                ModMemoryTracker.getInstance().getSnapshot();
        // 不清除旧缓存 — 如果快照为空且已有数据，
        // 保留上一次的排序结果。
        if (snapshot.isEmpty() && !cachedSortedMods.isEmpty()) {
            // An empty snapshot keeps the previous list when that list has rows, so a refresh in
            // progress cannot blank the table. On the very first build an empty snapshot still
            // produces an empty cache.
            return;
        }
        // Sorting works on a new list, and the cache field is swapped only when sorting is done,
        // so code holding the old list never sees it half sorted.
        List<ModMemoryTracker.ModMemoryInfo> mods = new ArrayList<>(snapshot.values());

        // Name order ignores case, so "alpha" and "Beta" sort as a, b. Every other mode sorts by a
        // byte count, largest first.
        Comparator<ModMemoryTracker.ModMemoryInfo> cmp = switch (sortMode) {
            case NAME_ASC -> Comparator.comparing(ModMemoryTracker.ModMemoryInfo::getModName,
                    String.CASE_INSENSITIVE_ORDER);
            case SHALLOW_DESC -> Comparator.comparingLong(ModMemoryTracker.ModMemoryInfo::getShallowHeapBytes).reversed();
            case METASPACE_DESC -> Comparator.comparingLong(ModMemoryTracker.ModMemoryInfo::getMetaspaceEstimate).reversed();
            case RETAINED_DESC -> Comparator.comparingLong(ModMemoryTracker.ModMemoryInfo::getRetainedHeapBytes).reversed();
            // The total mode sorts by getBestEstimate, while the total column in each row displays
            // getTotalEstimate.
            case TOTAL_DESC -> Comparator.comparingLong(ModMemoryTracker.ModMemoryInfo::getBestEstimate).reversed();
        };
        mods.sort(cmp);
        // Replaces the reference instead of modifying the old list in place.
        cachedSortedMods = mods;
    }

    // 布局缓存 — 仅在首次渲染和 resize 后重算，
    // 而非每帧都计算。
    private boolean layoutDirty = true;

    /**
     * A window resize marks the cached content rectangle stale, so the next render recomputes it
     * from the main panel.
     */
    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        super.resize(minecraft, width, height);
        layoutDirty = true;
    }

    private void updateLayoutCache() {
        if (!layoutDirty) return;
        // The cached content area is inset 14 px horizontally from the main panel, e.g. a panel at
        // x=16 puts content at x=30.
        cachedContentX = mainPanel.getX() + 14;
        // 36 + 22 + 4 puts content 62 px below the main panel's top; a panel at y=16 gives content
        // y=78.
        cachedContentY = mainPanel.getY() + HEADER_H + TAB_HEIGHT + 4;
        cachedContentW = mainPanel.getWidth() - 28;
        // 基于主面板的有效高度推导内容高度。
        cachedContentH = mainPanel.getEffectiveHeight() - HEADER_H - TAB_HEIGHT - 20;
        // After this the cache stays fixed until the next resize, even though the main panel is
        // read again each frame.
        layoutDirty = false;
    }

    // -------------------------------------------------------------------------
    // 渲染
    // -------------------------------------------------------------------------

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Palette is read once per frame, so a theme switch shows up on the next frame.
        UITheme.ColorPalette colors = UITheme.colors();

        // 半透明背景（替代 renderBackground）
        graphics.fill(0, 0, width, height, UITheme.withAlpha(colors.panelBg(), 0xCC));

        // 主面板 + 标题
        mainPanel.render(graphics, mouseX, mouseY);

        // 布局缓存更新
        updateLayoutCache();

        // 标签栏下方的活动标签页指示器
        renderActiveTabIndicator(graphics, colors);

        // 内容区域
        switch (currentTab) {
            // Only the active tab draws, so the inactive tabs' panels and widgets keep whatever
            // positions they were last given.
            case OVERVIEW -> renderOverviewTab(graphics, mouseX, mouseY);
            case MODS -> renderModsTab(graphics, mouseX, mouseY);
            case HISTORY -> renderHistoryTab(graphics, mouseX, mouseY);
            case SERVER -> renderServerTab(graphics, mouseX, mouseY);
        }

        // 渲染按钮等组件
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Left empty so that super.render, called last in render, draws no default backdrop on top of
     * the tab content; the translucent fill is done at the start of render.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // 不绘制默认背景，背景已在 render() 中填充。
    }

    /**
     * 为当前标签页渲染活动标签页底部下划线。
     */
    private void renderActiveTabIndicator(GuiGraphics g, UITheme.ColorPalette colors) {
        // Scans for the one button matching the current tab and stops at the first match.
        for (int i = 0; i < tabButtons.length; i++) {
            if (Tab.values()[i] != currentTab) continue;
            MCButton btn = tabButtons[i];
            int bx = btn.getX();
            int by = btn.getY() + btn.getHeight() - 2;
            int bw = btn.getWidth();
            // A 2 px accent strip on the button's bottom edge, inset 4 px on each side; a 90 px
            // button gives an 82 px underline.
            UITheme.fillRoundedRect(g, bx + 4, by, bw - 8, 2, 1, colors.accent());
            break;
        }
    }

    // =========================================================================
    // 概览标签页
    // =========================================================================

    private void renderOverviewTab(GuiGraphics graphics, int mouseX, int mouseY) {
        UITheme.ColorPalette colors = UITheme.colors();
        // May be null before the monitor has recorded its first sample.
        MemorySnapshot snapshot = MemoryMonitor.getInstance().getLatest();
        int contentX = cachedContentX;
        int contentY = cachedContentY;
        int contentW = cachedContentW;

        // Without a snapshot none of the overview panels are drawn, only a centered waiting
        // message.
        if (snapshot == null) {
            graphics.drawCenteredString(font, I18n.get("screen.memorycatcher.waiting"),
                    width / 2, height / 2, colors.textMuted());
            return;
        }

        // 堆内存面板
        overviewPanel.setPosition(contentX, contentY);
        // Panel height is derived from the space its entry needs: a 24 px bar band plus 25 px for
        // the text below it and 4 px of extra room.
        overviewPanel.setSize(contentW, MCPanel.heightForContent(4 + 24 + 25));
        overviewPanel.clearEntries()
                .addEntry((g, ex, ey, ew, eh) -> {
                    heapBar.setPosition(ex, ey + 2);
                    heapBar.setSize(ew, 18);
                    // Feeds the shared bar the current used and maximum heap bytes before it
                    // draws.
                    heapBar.update(snapshot.usedHeap(), snapshot.maxHeap());
                    heapBar.render(g);

                    int ty = ey + 24;
                    MCLabel label = new MCLabel(ex, ty, ew).setColor(colors.textSecondary()).setShadow(false);
                    label.addLine(I18n.get("screen.memorycatcher.overview.heap_used",
                            MemorySnapshot.formatBytes(snapshot.usedHeap()),
                            MemorySnapshot.formatBytes(snapshot.maxHeap()),
                            String.format("%.0f％", snapshot.getUsagePercent())));
                    label.addLine(I18n.get("screen.memorycatcher.overview.heap_committed",
                            MemorySnapshot.formatBytes(snapshot.committedHeap())));
                    label.addLine(I18n.get("screen.memorycatcher.overview.non_heap",
                            MemorySnapshot.formatBytes(snapshot.usedNonHeap())));
                    label.render(g);
                });
        overviewPanel.render(graphics, mouseX, mouseY);

        // Each panel is placed 8 px below the previous one's effective height, so a collapsed
        // panel pulls the ones below it upward.
        int nextY = contentY + overviewPanel.getEffectiveHeight() + 8;

        // GC 面板 — 每行最多 3 列，保证文字不溢出
        gcPanel.setPosition(contentX, nextY);
        var gcStats = MemoryMonitor.getInstance().getGcCollectorStats();
        // Collectors are laid out three per row, e.g. five collectors take ceil(5/3) = 2 rows,
        // giving 26 + 22 = 48 px of content.
        int gcRows = gcStats.isEmpty() ? 0 : (int) Math.ceil(gcStats.size() / 3.0);
        gcPanel.setSize(contentW, MCPanel.heightForContent(26 + gcRows * 11));
        gcPanel.clearEntries()
                .addEntry((g, ex, ey, ew, eh) -> {
                    // The two summary lines take 11 px each, plus a 4 px gap, so the collector
                    // grid starts 26 px below the entry top, which matches the 26 in the size
                    // above.
                    int lineY = ey;
                    int lineH = 11;

                    g.drawString(font, I18n.get("screen.memorycatcher.overview.gc_count",
                                    String.valueOf(snapshot.gcCount())), ex, lineY,
                            colors.textSecondary(), false);
                    lineY += lineH;

                    g.drawString(font, I18n.get("screen.memorycatcher.overview.gc_time",
                                    String.valueOf(snapshot.gcTime())), ex, lineY,
                            colors.textSecondary(), false);
                    lineY += lineH + 4;

                    if (!gcStats.isEmpty()) {
                        int colX = ex;
                        int colCount = 0;
                        int maxCols = 3;
                        // Each of the three columns gets a third of the width minus 10 px; a 310
                        // px entry gives 100 px columns.
                        int colWidth = (ew - 10) / maxCols;

                        for (var entry : gcStats.entrySet()) {
                            String gcName = entry.getKey();
                            MemoryMonitor.GcCollectorStat stat = entry.getValue();
                            String shortName = simplifyGcName(gcName);
                            String text = shortName + ": " + stat.count()
                                    + " (" + stat.time() + "ms)";

                            // Collectors that have not run yet are drawn in the muted color.
                            int textColor = stat.count() > 0
                                    ? colors.textSecondary() : colors.textMuted();
                            g.drawString(font, text, colX, lineY, textColor, false);

                            colCount++;
                            // After the third entry in a row, drawing wraps to the next line at
                            // the left edge.
                            if (colCount >= maxCols) {
                                colCount = 0;
                                colX = ex;
                                lineY += lineH;
                            } else {
                                colX += colWidth;
                            }
                        }
                    }
                });
        gcPanel.render(graphics, mouseX, mouseY);

        nextY += gcPanel.getEffectiveHeight() + 8;

        // 历史统计面板
        MemoryHistory history = MemoryMonitor.getInstance().getHistory();
        // The stats panel is skipped entirely when there is no history or it holds no samples; the
        // analysis summary then moves up into its place.
        if (history != null && history.getSize() > 0) {
            historyStatsPanel.setPosition(contentX, nextY);
            historyStatsPanel.setSize(contentW, MCPanel.heightForContent(14));
            historyStatsPanel.clearEntries()
                    .addEntry((g, ex, ey, ew, eh) -> {
                        MCLabel label = new MCLabel(ex, ey, ew)
                                .setColor(colors.textSecondary()).setShadow(false);
                        label.addLine(I18n.get("screen.memorycatcher.overview.history_stats",
                                MemorySnapshot.formatBytes(history.getPeakUsed()),
                                MemorySnapshot.formatBytes(history.getAverageUsed()),
                                String.valueOf(history.getSize())));
                        label.render(g);
                    });
            historyStatsPanel.render(graphics, mouseX, mouseY);

            nextY += historyStatsPanel.getEffectiveHeight() + 8;
        }

        // 分析概览面板
        renderAnalysisSummaryPanel(graphics, mouseX, mouseY, contentX, nextY, contentW);
    }

    /**
     * 渲染分析概览面板，显示模组内存分析状态。
     */
    private void renderAnalysisSummaryPanel(GuiGraphics graphics, int mouseX, int mouseY, int x, int y, int w) {
        UITheme.ColorPalette colors = UITheme.colors();
        analysisSummaryPanel.setPosition(x, y);
        // Fixed 50 px of content: four text lines and room for the progress strip.
        analysisSummaryPanel.setSize(w, MCPanel.heightForContent(50));
        analysisSummaryPanel.clearEntries()
                .addEntry((g, ex, ey, ew, eh) -> {
                    MCLabel label = new MCLabel(ex, ey, ew)
                            .setColor(colors.textSecondary()).setShadow(false);

                    // 统计全部模组内存
                    long totalShallow = 0, totalMeta = 0, totalRetained = 0;
                    int modCount = 0;
                    // Sums over the tracker's full mod map, not the cached sorted list, so these
                    // totals do not depend on the current sort or scroll.
                    for (var info : ModMemoryTracker.getInstance().getModMemoryMap().values()) {
                        modCount++;
                        totalShallow += info.getShallowHeapBytes();
                        totalMeta += info.getMetaspaceEstimate();
                        totalRetained += info.getRetainedHeapBytes();
                    }

                    label.addLine(I18n.get("screen.memorycatcher.overview.analysis_mods", String.valueOf(modCount)));

                    ClassHistogramAnalyzer histo = ClassHistogramAnalyzer.getInstance();
                    // Shows the summed bytes only once the histogram has data; otherwise it shows
                    // either the running label or the not-analyzed label.
                    String shallowStatus = histo.hasData()
                            ? MemorySnapshot.formatBytes(totalShallow)
                            : (histo.isAnalyzing()
                            ? I18n.get("screen.memorycatcher.mods.analyzing")
                            : I18n.get("screen.memorycatcher.overview.not_analyzed"));
                    label.addLine(I18n.get("screen.memorycatcher.overview.analysis_shallow", shallowStatus));

                    MetaspaceEstimator meta = MetaspaceEstimator.getInstance();
                    String metaStatus = meta.isInitialized()
                            ? MemorySnapshot.formatBytes(totalMeta)
                            : I18n.get("screen.memorycatcher.overview.not_analyzed");
                    label.addLine(I18n.get("screen.memorycatcher.overview.analysis_metaspace", metaStatus));

                    HeapDumpAnalyzer heap = HeapDumpAnalyzer.getInstance();
                    // Any state not listed here, such as idle, falls through to the not-analyzed
                    // text.
                    String retainedStatus = switch (heap.getState()) {
                        case DUMPING, PARSING -> heap.getStatusMessage()
                                + " (" + heap.getProgress() + "％)";
                        case COMPLETE -> MemorySnapshot.formatBytes(totalRetained);
                        case ERROR -> I18n.get("screen.memorycatcher.overview.error");
                        default -> I18n.get("screen.memorycatcher.overview.not_analyzed");
                    };
                    label.addLine(I18n.get("screen.memorycatcher.overview.analysis_retained", retainedStatus));

                    label.render(g);

                    // 进度条（转储/解析时）
                    if (heap.getState() == HeapDumpAnalyzer.State.DUMPING
                            || heap.getState() == HeapDumpAnalyzer.State.PARSING) {
                        // The strip sits 8 px above the bottom of the entry and is drawn only
                        // while a dump or parse is active.
                        int barY = ey + eh - 8;
                        UITheme.fillRoundedRect(g, ex, barY, ew, 4, 2, colors.widgetBg());
                        // Progress is taken as a percentage, e.g. a 300 px entry at 40 % fills 120
                        // px. Zero fill skips the foreground rectangle.
                        int fillW = (int) (ew * heap.getProgress() / 100.0);
                        if (fillW > 0) {
                            UITheme.fillRoundedRect(g, ex, barY, fillW, 4, 2, colors.accent());
                        }
                    }
                });
        analysisSummaryPanel.render(graphics, mouseX, mouseY);
    }

    // =========================================================================
    // 模组标签页
    // =========================================================================

    private void renderModsTab(GuiGraphics graphics, int mouseX, int mouseY) {
        // Reads the cached layout, so this tab has no sizes of its own and follows the main panel.
        UITheme.ColorPalette colors = UITheme.colors();
        int contentX = cachedContentX;
        int contentY = cachedContentY;
        int contentW = cachedContentW;
        int contentH = cachedContentH;

        // 更新按钮状态（进行中禁用）
        updateAnalysisButtonStates();

        // 排序按钮行下方的分析状态
        int statusY = contentY + 52; // 20(按钮) + 8 + 16(排序) + 8
        // 52 px down clears the 20 px action row, an 8 px gap, the 16 px sort row and another 8
        // px.
        renderAnalysisStatus(graphics, contentX, statusY, contentW, colors);

        // HeapDump 进度条（仅转储/解析阶段）
        HeapDumpAnalyzer heapAnalyzer = HeapDumpAnalyzer.getInstance();
        // The list begins 14 px under the status text.
        int listY = statusY + 14;
        // While a heap dump is running, a progress strip is inserted and the list shifts 10 px
        // lower.
        if (heapAnalyzer.getState() == HeapDumpAnalyzer.State.DUMPING
                || heapAnalyzer.getState() == HeapDumpAnalyzer.State.PARSING) {
            renderProgressBar(graphics, contentX, listY, contentW, heapAnalyzer, colors);
            listY += 10;
        }

        // 模组列表区域
        int listH = contentY + contentH - listY;
        // The list takes the rest of the content height, e.g. contentH 300 with no progress strip
        // leaves 300 − 66 = 234 px.
        renderModsList(graphics, contentX, listY, contentW, listH, mouseX, mouseY, colors);

        // 工具提示覆盖层
        renderModTooltip(graphics, mouseX, mouseY, colors);
    }

    private void updateAnalysisButtonStates() {
        if (btnShallowAnalysis == null) return;
        ClassHistogramAnalyzer histo = ClassHistogramAnalyzer.getInstance();
        // Button state is recomputed every frame from the analyzers, so it follows runs that
        // finish in the background.
        btnShallowAnalysis.active = !histo.isAnalyzing();

        HeapDumpAnalyzer heap = HeapDumpAnalyzer.getInstance();
        // 仅在转储/解析时禁用 HeapDump 按钮
        btnHeapDump.active = heap.getState() != HeapDumpAnalyzer.State.DUMPING
                && heap.getState() != HeapDumpAnalyzer.State.PARSING;
    }

    /**
     * 渲染分析状态文本（浅堆 + 保留堆）。
     */
    private void renderAnalysisStatus(GuiGraphics g, int x, int y, int w, UITheme.ColorPalette colors) {
        ClassHistogramAnalyzer histo = ClassHistogramAnalyzer.getInstance();
        HeapDumpAnalyzer heap = HeapDumpAnalyzer.getInstance();

        // 左侧浅堆分析状态
        String shallowText;
        // Existing histogram data takes priority in this label; the in-progress text is shown only
        // when there is no data yet.
        if (histo.hasData()) {
            shallowText = I18n.get("screen.memorycatcher.mods.shallow_ready");
        } else if (histo.isAnalyzing()) {
            shallowText = I18n.get("screen.memorycatcher.mods.analyzing");
        } else {
            shallowText = "";
        }
        // When neither branch applies the left half stays blank.
        if (!shallowText.isEmpty()) {
            int sc = histo.hasData()
                    ? colors.successColor()
                    : colors.accentLight();
            g.drawString(font, shallowText, x, y, sc, false);
        }

        // 右侧保留分析状态
        String heapText;
        int hc;
        // The heap-dump text goes in the right half of the status row; the idle state draws
        // nothing there.
        switch (heap.getState()) {
            case DUMPING, PARSING -> {
                heapText = heap.getStatusMessage() + " (" + heap.getProgress() + "％)";
                hc = colors.accentLight();
            }
            case COMPLETE -> {
                heapText = I18n.get("screen.memorycatcher.mods.retained_ready");
                hc = colors.successColor();
            }
            case ERROR -> {
                heapText = heap.getStatusMessage();
                hc = colors.dangerColor();
            }
            default -> {
                heapText = "";
                hc = colors.textMuted();
            }
        }
        if (!heapText.isEmpty()) {
            // Starts at the horizontal midpoint so it never overlaps the shallow-analysis text on
            // the left.
            g.drawString(font, heapText, x + w / 2, y, hc, false);
        }
    }

    /**
     * 渲染 HeapDump 阶段的进度条。
     */
    private void renderProgressBar(GuiGraphics g, int x, int y, int w,
                                   HeapDumpAnalyzer analyzer, UITheme.ColorPalette colors) {
        UITheme.fillRoundedRect(g, x, y, w, 4, 2, colors.widgetBg());
        // Same percent-to-width mapping as the summary strip: 400 px at 25 % gives a 100 px fill.
        int fillW = (int) (w * analyzer.getProgress() / 100.0);
        if (fillW > 0) {
            UITheme.fillRoundedRect(g, x, y, fillW, 4, 2, colors.accent());
        }
    }

    /**
     * 渲染模组内存列表，含表头和悬停效果。
     * <p>
     * 列：编号 | 模组名称 | 浅堆 | 元空间 | 保留 | 总计
     * <p>
     * 不可滚动的汇总行固定在列表底部，让所有列的
     * 跨模组总计始终可见。
     */
    private void renderModsList(GuiGraphics g, int x, int y, int w, int h,
                                int mouseX, int mouseY, UITheme.ColorPalette colors) {
        // Always reads the tick-maintained cache, so rendering never sorts.
        List<ModMemoryTracker.ModMemoryInfo> mods = getSortedMods();

        // 表头（带背景）
        UITheme.fillRoundedRect(g, x, y, w, 18, 2, UITheme.withAlpha(colors.headerBg(), 0x80));
        renderModsHeader(g, x + 4, y + 2, w - 8, colors);

        int headerH = 20;
        int listTop = y + headerH;
        // Reserves the 20 px header, one 16 px total row and a 6 px separator gap; e.g. h=200
        // leaves 158 px for rows.
        int listH = h - headerH - ROW_HEIGHT - 6; // 为汇总行 + 分隔符预留空间
        // 158 / 16 rounds down to 9 visible rows. The floor of 1 keeps a very short panel showing
        // one row instead of none.
        int maxVisibleRows = Math.max(1, listH / ROW_HEIGHT);
        // Published here so mouseScrolled clamps against the page size that was actually drawn.
        modsVisibleRows = maxVisibleRows;

        if (mods.isEmpty()) {
            g.drawString(font, I18n.get("screen.memorycatcher.mods.empty"), x + 4, listTop + 4, colors.textMuted(), false);
        } else {
            // 对可滚动列表区域应用剪刀，以便悬停效果和文本不会溢出面板边界
            g.enableScissor(x, listTop, x + w, listTop + listH);

            // Cleared each frame and set again only if the mouse is over a drawn row, so a stale
            // hover never opens a detail screen.
            hoveredModIndex = -1;
            int drawY = listTop;
            int idx = 0;
            // Draws from the scroll offset until the list or the page runs out. i indexes the full
            // sorted list, and idx counts rows on this page.
            for (int i = modsScrollOffset; i < mods.size() && idx < maxVisibleRows; i++, idx++) {
                ModMemoryTracker.ModMemoryInfo info = mods.get(i);
                // Horizontal bounds are inclusive on both sides while the vertical bound excludes
                // the row's bottom edge, so adjacent rows never both count as hovered.
                boolean hovered = mouseX >= x && mouseX <= x + w
                        && mouseY >= drawY && mouseY < drawY + ROW_HEIGHT;

                if (hovered) {
                    hoveredModIndex = i;
                    // Stores the full-list index, which is the index mouseClicked and
                    // renderModTooltip use to find the mod.
                    if (lastHoveredIndex != i) {
                        rowHoverAnim = 0.3f;
                        lastHoveredIndex = i;
                    }
                    // Moves the fade 20 % of the way toward 1 per frame before easing it, so the
                    // highlight grows smoothly.
                    rowHoverAnim = UITheme.smoothDamp(rowHoverAnim, 1f, 0.2f);
                    float easedAlpha = UITheme.easeOutCubic(rowHoverAnim);
                    // The highlight alpha peaks at 0x40, i.e. 64 of 255, when the fade reaches 1.
                    int hoverAlpha = (int) (0x40 * easedAlpha);
                    UITheme.fillRoundedRect(g, x + 1, drawY, w - 2, ROW_HEIGHT, 2,
                            UITheme.withAlpha(colors.accent(), hoverAlpha));
                } else if (idx % 2 == 0) {
                    // Even page rows get a faint stripe, counted from the top of the page rather
                    // than the list, so the stripes stay in place while scrolling.
                    UITheme.fillRoundedRect(g, x, drawY, w, ROW_HEIGHT, 2,
                            UITheme.withAlpha(colors.widgetBg(), 0x20));
                }

                // The displayed number is one-based and follows the sorted position, so row i = 0
                // shows 1.
                renderModEntry(g, info, x + 4, drawY + 2, w - 8, i + 1, colors);
                drawY += ROW_HEIGHT;
            }

            // Once the mouse leaves every row, the fade resets so the next hover starts fresh.
            if (hoveredModIndex < 0) {
                lastHoveredIndex = -1;
                rowHoverAnim = 0f;
            }

            g.disableScissor();

            // 滚动条
            int totalRows = mods.size();
            // The scrollbar appears only when there are more mods than fit on one page; it sits in
            // the rightmost 4 px of the list.
            if (totalRows > maxVisibleRows) {
                renderScrollbar(g, x + w - 4, listTop, 3, listH,
                        modsScrollOffset, maxVisibleRows, totalRows, colors);
            }
        }

        // 不可滚动的汇总行，始终可见于剪刀区域之下
        int totalY = y + h - ROW_HEIGHT;
        // The total row is pinned at the panel's bottom edge, with a divider 2 px above it,
        // outside the clipped scroll area.
        UITheme.drawHLine(g, x, totalY - 2, w, colors.widgetBorder());
        renderTotalRow(g, mods, x + 4, totalY, w - 8, colors);
    }

    /**
     * 渲染模组表头行。
     */
    private void renderModsHeader(GuiGraphics g, int x, int y, int w, UITheme.ColorPalette colors) {
        // Header and rows use the same column function with the same inset width, so the headings
        // line up over their values.
        int[] cols = getColumnOffsets(x, w);
        g.drawString(font, "#", cols[0], y, colors.textMuted(), false);
        g.drawString(font, I18n.get("screen.memorycatcher.mods.header.name"), cols[1], y, colors.textMuted(), false);
        g.drawString(font, I18n.get("screen.memorycatcher.mods.header.shallow"), cols[2], y, colors.textMuted(), false);
        g.drawString(font, I18n.get("screen.memorycatcher.mods.header.metaspace"), cols[3], y, colors.textMuted(), false);
        g.drawString(font, I18n.get("screen.memorycatcher.mods.header.retained"), cols[4], y, colors.textMuted(), false);
        g.drawString(font, I18n.get("screen.memorycatcher.mods.header.total"), cols[5], y, colors.textMuted(), false);
    }

    /**
     * 渲染单个模组内存行。
     */
    private void renderModEntry(GuiGraphics g, ModMemoryTracker.ModMemoryInfo info,
                                int x, int y, int w, int idx, UITheme.ColorPalette colors) {
        // Columns are computed per row from the row's own x and width.
        int[] cols = getColumnOffsets(x, w);

        g.drawString(font, String.valueOf(idx), cols[0], y, colors.textMuted(), false);

        // Names longer than 18 characters are cut to 16 plus "..".
        String name = truncate(info.getModName(), 18);
        g.drawString(font, name, cols[1], y, colors.textPrimary(), false);

        // Without histogram data, the shallow column falls back to the registry estimate, marked
        // with "~" and drawn muted.
        if (info.hasShallowData()) {
            g.drawString(font, MemorySnapshot.formatBytes(info.getShallowHeapBytes()),
                    cols[2], y, getMemoryColor(info.getShallowHeapBytes(), colors), false);
        } else {
            g.drawString(font, "~" + MemorySnapshot.formatBytes(info.getRegistryEstimate()),
                    cols[2], y, colors.textMuted(), false);
        }

        if (info.hasMetaspaceData()) {
            g.drawString(font, MemorySnapshot.formatBytes(info.getMetaspaceEstimate()),
                    cols[3], y, colors.textSecondary(), false);
        } else {
            g.drawString(font, "-", cols[3], y, colors.textMuted(), false);
        }

        if (info.hasRetainedData()) {
            g.drawString(font, MemorySnapshot.formatBytes(info.getRetainedHeapBytes()),
                    cols[4], y, getMemoryColor(info.getRetainedHeapBytes(), colors), false);
        } else {
            g.drawString(font, "-", cols[4], y, colors.textMuted(), false);
        }

        // A total of zero or less falls back to the "~" registry estimate, like the shallow
        // column.
        long total = info.getTotalEstimate();
        if (total > 0) {
            g.drawString(font, MemorySnapshot.formatBytes(total),
                    cols[5], y, getMemoryColor(total, colors), false);
        } else {
            g.drawString(font, "~" + MemorySnapshot.formatBytes(info.getRegistryEstimate()),
                    cols[5], y, colors.textMuted(), false);
        }
    }

    /**
     * 渲染模组行的工具提示，显示每列的细分。
     */
    private void renderModTooltip(GuiGraphics g, int mouseX, int mouseY, UITheme.ColorPalette colors) {
        // Depends on the hover index set by renderModsList earlier in the same frame.
        if (hoveredModIndex < 0) return;
        List<ModMemoryTracker.ModMemoryInfo> mods = getSortedMods();
        // The index may point past the end if the cache shrank after it was recorded.
        if (hoveredModIndex >= mods.size()) return;

        ModMemoryTracker.ModMemoryInfo info = mods.get(hoveredModIndex);

        List<String> lines = new ArrayList<>();
        lines.add(info.getModName());
        lines.add("ID: " + info.getModId() + "  v" + info.getModVersion());
        lines.add("");
        // The registry line is always included. The shallow, metaspace and retained lines appear
        // only when the mod has that data.
        lines.add(I18n.get("screen.memorycatcher.detail.dim.registry")
                + ": " + MemorySnapshot.formatBytes(info.getRegistryEstimate())
                + " (" + info.getTotalRegistryCount() + " obj)");
        if (info.hasShallowData()) {
            lines.add(I18n.get("screen.memorycatcher.detail.dim.shallow")
                    + ": " + MemorySnapshot.formatBytes(info.getShallowHeapBytes()));
        }
        if (info.hasMetaspaceData()) {
            lines.add(I18n.get("screen.memorycatcher.detail.dim.metaspace")
                    + ": " + MemorySnapshot.formatBytes(info.getMetaspaceEstimate()));
        }
        if (info.hasRetainedData()) {
            lines.add(I18n.get("screen.memorycatcher.detail.dim.retained")
                    + ": " + MemorySnapshot.formatBytes(info.getRetainedHeapBytes()));
        }
        lines.add("");
        lines.add(I18n.get("screen.memorycatcher.mods.header.total")
                + ": " + MemorySnapshot.formatBytes(info.getTotalEstimate()));
        // The click hint must stay last, because the color rule below gives the final line the
        // accent color.
        lines.add(I18n.get("screen.memorycatcher.tooltip.click_detail"));

        int lineH = 11;
        int padding = 6;
        int maxTextW = 0;
        for (String line : lines) {
            maxTextW = Math.max(maxTextW, font.width(line));
        }
        // Width comes from the widest line plus 6 px padding on each side.
        int tipW = maxTextW + padding * 2;
        // Height budgets 11 px for every line, blank ones included, plus padding; e.g. 9 lines
        // give 9·11 + 12 − 2 = 109 px.
        int tipH = lines.size() * lineH + padding * 2 - 2;

        // 放在鼠标附近，受屏幕边界限制
        int tipX = mouseX + 12;
        int tipY = mouseY - 8;
        // If the tooltip would run past the right edge, it flips to the left of the cursor.
        if (tipX + tipW > width - 4) tipX = mouseX - tipW - 4;
        // Bottom overflow pushes it up to end 4 px above the screen bottom.
        if (tipY + tipH > height - 4) tipY = height - tipH - 4;
        // The top check runs last, so on a very short screen the tooltip pins at y=4 even if it
        // then overflows below.
        if (tipY < 4) tipY = 4;

        UITheme.renderTooltipBackground(g, tipX, tipY, tipW, tipH);

        int ty = tipY + padding;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Blank lines only add a 4 px gap instead of a full line.
            if (line.isEmpty()) {
                ty += 4;
            } else {
                int textColor;
                if (i == 0) {
                    textColor = colors.textPrimary();
                } else if (i == lines.size() - 1) {
                    textColor = colors.accentLight();
                } else {
                    textColor = colors.textSecondary();
                }
                g.drawString(font, line, tipX + padding, ty, textColor, false);
                ty += lineH;
            }
        }
    }

    /**
     * 渲染标注为"总计"的汇总行，显示每列的总成本。
     */
    private void renderTotalRow(GuiGraphics g, List<ModMemoryTracker.ModMemoryInfo> mods,
                                int x, int y, int w, UITheme.ColorPalette colors) {
        int[] cols = getColumnOffsets(x, w);
        // The total label sits in the number column, so its text can run into the name column.
        g.drawString(font, I18n.get("screen.memorycatcher.mods.total"), cols[0], y, colors.textPrimary(), false);

        long sumShallow = 0, sumMeta = 0, sumRetained = 0, sumTotal = 0;
        // Sums every mod in the list, not only the rows on the current page.
        for (ModMemoryTracker.ModMemoryInfo info : mods) {
            sumShallow += info.getShallowHeapBytes();
            sumMeta += info.getMetaspaceEstimate();
            sumRetained += info.getRetainedHeapBytes();
            sumTotal += info.getTotalEstimate();
        }

        // A zero sum shows "-" instead of a formatted zero.
        g.drawString(font, sumShallow > 0 ? MemorySnapshot.formatBytes(sumShallow) : "-",
                cols[2], y, colors.textSecondary(), false);
        g.drawString(font, sumMeta > 0 ? MemorySnapshot.formatBytes(sumMeta) : "-",
                cols[3], y, colors.textSecondary(), false);
        g.drawString(font, sumRetained > 0 ? MemorySnapshot.formatBytes(sumRetained) : "-",
                cols[4], y, colors.textSecondary(), false);
        // Only the grand total is drawn in the accent color.
        g.drawString(font, sumTotal > 0 ? MemorySnapshot.formatBytes(sumTotal) : "-",
                cols[5], y, colors.accentLight(), false);
    }

    /**
     * 渲染细列表滚动条。
     */
    private void renderScrollbar(GuiGraphics g, int x, int y, int w, int h,
                                 int scrollOffset, int visibleRows, int totalRows,
                                 UITheme.ColorPalette colors) {
        // The track spans the whole list height.
        UITheme.fillRoundedRect(g, x, y, w, h, 1, colors.scrollbarTrack());

        // Thumb size is proportional to the visible share with a 10 px floor; e.g. h=160, 10 of 40
        // rows gives 40 px.
        int thumbH = Math.max(10, h * visibleRows / totalRows);
        int maxOffset = totalRows - visibleRows;
        // The thumb position scales with the offset, e.g. offset 15 of max 30 puts it 60 px down
        // in that example. The zero check avoids dividing by zero when everything fits.
        int thumbY = y + (maxOffset > 0 ? (h - thumbH) * scrollOffset / maxOffset : 0);
        UITheme.fillRoundedRect(g, x, thumbY, w, thumbH, 1, colors.scrollbarThumb());
    }

    /**
     * 返回模组列表列 x 偏移数组：[编号, 名称, 浅堆, 元空间, 保留, 总计]。
     */
    private int[] getColumnOffsets(int x, int w) {
        // Fixed fractions of the width; for w=400 the columns start at x, x+22, x+136, x+196,
        // x+256 and x+324.
        return new int[]{
                x, x + 22,
                x + (int) (w * 0.34), x + (int) (w * 0.49),
                x + (int) (w * 0.64), x + (int) (w * 0.81)
        };
    }

    // =========================================================================
    // 历史标签页
    // =========================================================================

    private void renderHistoryTab(GuiGraphics graphics, int mouseX, int mouseY) {
        UITheme.ColorPalette colors = UITheme.colors();
        MemoryHistory history = MemoryMonitor.getInstance().getHistory();
        int contentX = cachedContentX;
        int contentY = cachedContentY;
        int contentW = cachedContentW;
        int contentH = cachedContentH;

        // With fewer than two samples, a full-size placeholder panel is shown instead of the
        // graph.
        if (history == null || history.getSize() < 2) {
            MCPanel emptyPanel = new MCPanel(contentX, contentY, contentW, contentH)
                    .setTitle(I18n.get("screen.memorycatcher.tab.history"))
                    .setCollapsible(false);
            emptyPanel.clearEntries()
                    .addEntry((g, ex, ey, ew, eh) -> {
                        // A null history means the monitor is not ready yet; a short history means
                        // samples are still being collected.
                        String msg = history == null
                                ? I18n.get("screen.memorycatcher.waiting")
                                : I18n.get("screen.memorycatcher.collecting");
                        g.drawCenteredString(font, msg, ex + ew / 2, ey + eh / 2, colors.textMuted());
                    });
            emptyPanel.render(graphics, mouseX, mouseY);
            return;
        }

        // 图表面板
        int statsHeight = 36;
        int spacing = 8;
        // 36 px of stats and an 8 px gap come off the content height before the graph is sized.
        int availableH = contentH - statsHeight - spacing;
        // The graph takes 85 % of what remains, e.g. contentH 300 gives 256 available and a 217 px
        // graph panel.
        int graphH = (int) (availableH * 0.85);

        MCPanel graphPanel = new MCPanel(contentX, contentY, contentW, graphH)
                .setTitle(I18n.get("screen.memorycatcher.tab.history"))
                .setCollapsible(false);
        graphPanel.clearEntries()
                .addEntry((g, ex, ey, ew, eh) -> {
                    int padding = 8;
                    // The shared graph widget is repositioned inside the panel each frame with 8
                    // px padding on every side.
                    historyGraph.setPosition(ex + padding, ey + padding);
                    historyGraph.setSize(ew - padding * 2, eh - padding * 2);
                    // Data is pushed to the widget on every frame, right before it draws.
                    historyGraph.updateData(history);
                    historyGraph.render(g);
                });
        graphPanel.render(graphics, mouseX, mouseY);

        // 统计面板
        int statsY = contentY + graphH + spacing;
        MCLabel statsLabel = new MCLabel(contentX, statsY, contentW)
                .setColor(colors.textSecondary()).setShadow(false);
        statsLabel.setText(I18n.get("screen.memorycatcher.history.stats",
                MemorySnapshot.formatBytes(history.getPeakUsed()),
                MemorySnapshot.formatBytes(history.getAverageUsed()),
                String.valueOf(history.getSize()),
                String.valueOf(history.getCapacity())));
        statsLabel.render(graphics);

        // GC 统计
        int gcStatsY = statsY + 12;
        renderGcStats(graphics, contentX, gcStatsY, contentW, colors);
    }

    private void renderGcStats(GuiGraphics g, int x, int y, int w, UITheme.ColorPalette colors) {
        var gcStats = MemoryMonitor.getInstance().getGcCollectorStats();
        // Returning on an empty map also keeps the width division below from dividing by zero.
        if (gcStats.isEmpty()) return;
        int colX = x;
        // Up to four columns share the width, e.g. w=400 with two collectors gives 200 px each.
        int colWidth = w / Math.min(gcStats.size(), 4);
        for (var entry : gcStats.entrySet()) {
            String gcName = entry.getKey();
            MemoryMonitor.GcCollectorStat stat = entry.getValue();
            String shortName = simplifyGcName(gcName);
            String text = shortName + ": " + stat.count() + " (" + stat.time() + "ms)";
            int color = stat.count() > 0 ? colors.textSecondary() : colors.textMuted();
            g.drawString(font, text, colX, y, color, false);
            colX += colWidth;
            // Stops once the next column would start within 50 px of the right edge, so extra
            // collectors are dropped rather than overflowing.
            if (colX > x + w - 50) break;
        }
    }

    private String simplifyGcName(String fullName) {
        // A null name is shown as "GC".
        if (fullName == null) return "GC";
        return switch (fullName) {
            case "G1 Young Generation" -> "G1 Young";
            case "G1 Old Generation" -> "G1 Old";
            case "G1 Concurrent GC" -> "G1 Concurrent";
            case "PS Scavenge" -> "Parallel Young";
            case "PS MarkSweep" -> "Parallel Old";
            case "Copy" -> "Serial Young";
            case "MarkSweepCompact" -> "Serial Old";
            case "ZGC" -> "ZGC";
            case "Shenandoah" -> "Shenandoah";
            default -> {
                // Unknown names keep only their last space-separated word, e.g. "Foo Bar Baz"
                // becomes "Baz".
                String[] parts = fullName.split(" ");
                yield parts[parts.length - 1];
            }
        };
    }

    // =========================================================================
    // 服务端标签页
    // =========================================================================

    private void renderServerTab(GuiGraphics graphics, int mouseX, int mouseY) {
        UITheme.ColorPalette colors = UITheme.colors();
        int contentX = cachedContentX;
        int contentY = cachedContentY;
        int contentW = cachedContentW;
        int contentH = cachedContentH;
        ServerMemorySnapshotPayload data = ClientServerMemory.getLatest();
        // Null means no reply has been stored yet; the placeholder then shows the no-data and
        // permission messages.
        if (data == null) {
            MCPanel panel = new MCPanel(contentX, contentY, contentW, contentH)
                    .setTitle(I18n.get("screen.memorycatcher.tab.server"))
                    .setCollapsible(false);
            panel.clearEntries()
                    .addEntry((g, ex, ey, ew, eh) -> {
                        g.drawCenteredString(font,
                                I18n.get("screen.memorycatcher.server.no_data"),
                                ex + ew / 2, ey + eh / 2 - 6, colors.textMuted());
                        g.drawCenteredString(font,
                                I18n.get("screen.memorycatcher.server.no_permission"),
                                ex + ew / 2, ey + eh / 2 + 8, colors.textMuted());
                    });
            panel.render(graphics, mouseX, mouseY);
            return;
        }

        MCPanel heapPanel = new MCPanel(contentX, contentY, contentW, MCPanel.heightForContent(64))
                .setTitle(I18n.get("screen.memorycatcher.server.heap_title"))
                .setCollapsible(false);
        heapPanel.clearEntries()
                .addEntry((g, ex, ey, ew, eh) -> {
                    heapBar.setPosition(ex, ey + 2);
                    heapBar.setSize(ew, 18);
                    heapBar.update(data.usedHeap(), data.maxHeap());
                    heapBar.render(g);

                    // The percentage is computed here from the payload fields, and a zero maximum
                    // shows 0 % instead of dividing by zero.
                    double pct = data.maxHeap() > 0
                            ? (double) data.usedHeap() / data.maxHeap() * 100 : 0;
                    int ty = ey + 24;
                    MCLabel label = new MCLabel(ex, ty, ew).setColor(colors.textSecondary()).setShadow(false);
                    label.addLine(I18n.get("screen.memorycatcher.overview.heap_used",
                            MemorySnapshot.formatBytes(data.usedHeap()),
                            MemorySnapshot.formatBytes(data.maxHeap()),
                            String.format("%.0f％", pct)));
                    label.addLine(I18n.get("screen.memorycatcher.overview.heap_committed",
                            MemorySnapshot.formatBytes(data.committedHeap())));
                    label.addLine(I18n.get("screen.memorycatcher.overview.non_heap",
                            MemorySnapshot.formatBytes(data.usedNonHeap())));
                    // The GC line is built by plain concatenation rather than a language key.
                    label.addLine("GC: " + data.gcCount() + " (" + data.gcTime() + " ms)");
                    label.render(g);
                });
        heapPanel.render(graphics, mouseX, mouseY);

        // 模组 Top N
        int nextY = contentY + heapPanel.getEffectiveHeight() + 8;
        // The top-mods panel fills the rest of the content area but never drops below 48 px of
        // content, so it may extend past the bottom.
        int modsH = Math.max(MCPanel.heightForContent(48), contentY + contentH - nextY);
        MCPanel modsPanel = new MCPanel(contentX, nextY, contentW, modsH)
                .setTitle(I18n.get("screen.memorycatcher.server.top_mods"))
                .setCollapsible(false);
        modsPanel.clearEntries()
                .addEntry((g, ex, ey, ew, eh) -> {
                    if (data.topMods().isEmpty()) {
                        g.drawString(font, I18n.get("screen.memorycatcher.mods.empty"),
                                ex, ey, colors.textMuted(), false);
                    } else {
                        int nameX = ex + 18;
                        int totalX = ex + ew - 70;
                        int rowH = 14;
                        int row = 0;
                        for (int i = 0; i < data.topMods().size(); i++) {
                            int drawY = ey + row * rowH;
                            // Rows stop once the next one would not fit fully inside the entry;
                            // later mods are simply not drawn.
                            if (drawY > ey + eh - rowH) break;
                            ServerMemorySnapshotPayload.ModEntry m = data.topMods().get(i);
                            g.drawString(font, String.valueOf(i + 1), ex, drawY, colors.textMuted(), false);
                            // Server mod names are cut at 22 characters, 20 plus "..", which is
                            // wider than the client list allows.
                            g.drawString(font, truncate(m.modName(), 22), nameX, drawY, colors.textPrimary(), false);
                            g.drawString(font, MemorySnapshot.formatBytes(m.totalEstimate()),
                                    totalX, drawY, colors.accentLight(), false);
                            row++;
                        }
                    }
                });
        modsPanel.render(graphics, mouseX, mouseY);
    }

    // -------------------------------------------------------------------------
    // 输入处理
    // -------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // 模组标签页条目点击 — 打开详情
        if (currentTab == Tab.MODS && button == 0 && hoveredModIndex >= 0) {
            // Uses the hover index from the last render, so a click only opens a row that was
            // actually under the cursor in that frame.
            List<ModMemoryTracker.ModMemoryInfo> mods = getSortedMods();
            if (hoveredModIndex < mods.size()) {
                ModMemoryTracker.ModMemoryInfo info = mods.get(hoveredModIndex);
                // Passes this screen as the parent, so the detail screen has a screen to return
                // to.
                minecraft.setScreen(new ModDetailScreen(info, this));
                return true;
            }
        }

        // 概览标签页折叠面板点击
        if (currentTab == Tab.OVERVIEW && button == 0) {
            // Clicks go to the panels in their stacking order, and the first panel that consumes
            // one (for example to collapse) ends the handling.
            if (overviewPanel != null && overviewPanel.handleClick(mouseX, mouseY)) return true;
            if (gcPanel != null && gcPanel.handleClick(mouseX, mouseY)) return true;
            if (historyStatsPanel != null && historyStatsPanel.handleClick(mouseX, mouseY)) return true;
            if (analysisSummaryPanel != null && analysisSummaryPanel.handleClick(mouseX, mouseY)) return true;
        }

        // Everything else, including the widget buttons, is handled by the base screen.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (currentTab == Tab.MODS) {
            List<ModMemoryTracker.ModMemoryInfo> mods = cachedSortedMods;
            // Clamped against the cached list and the page size recorded by the last render.
            int maxScroll = Math.max(0, mods.size() - modsVisibleRows);
            // The offset is clamped to [0, size - the rows renderModsList fits in the panel], so
            // the last mod can be scrolled to the bottom row. A positive scrollY (wheel up) lowers
            // the offset, and one wheel step moves one row.
            modsScrollOffset = Math.max(0, Math.min(modsScrollOffset - (int) scrollY, maxScroll));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // -------------------------------------------------------------------------
    // 辅助方法
    // -------------------------------------------------------------------------

    private List<ModMemoryTracker.ModMemoryInfo> getSortedMods() {
        // Returns the cached list itself, not a copy, so callers see whatever list tick or a sort
        // click last put in place.
        return cachedSortedMods;
    }

    /**
     * 根据内存使用量返回颜色：小=正常，中=警告，大=危险。
     */
    private int getMemoryColor(long bytes, UITheme.ColorPalette colors) {
        // Bytes above 50 MiB (52,428,800) use the danger color; above 10 MiB use the warning
        // color, e.g. 20 MiB is a warning.
        if (bytes > 50 * 1024 * 1024) return colors.dangerColor();
        if (bytes > 10 * 1024 * 1024) return colors.warningColor();
        return colors.textSecondary();
    }

    private static String truncate(String s, int maxLen) {
        // Strings over the limit keep maxLen − 2 characters plus "..", so the result is exactly
        // maxLen long; e.g. limit 18 keeps 16.
        return s.length() <= maxLen ? s : s.substring(0, maxLen - 2) + "..";
    }

    @Override
    public boolean isPauseScreen() {
        // Game ticks continue while this screen is open, so the monitor keeps sampling in single
        // player too.
        return false; // 不暂停游戏 — 可实时监控
    }
}
