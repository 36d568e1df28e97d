/**
 * Holds a fixed table of Chinese interface and help strings, looked up by array position, plus a
 * second array read as key/value pairs. getText returns a string by its position, and getPairCount
 * and getKey read the paired array two slots at a time. Both lookups return a fixed marker string
 * instead of throwing when the index is past the end.
 */
public final class LanguageStrings {
  /**
   * Read two slots per entry by getPairCount and getKey, with the key for entry i at slot 2i. The
   * game ships its one language in texts, so the list is empty.
   */
  private static String[] pairs = {};
  /**
   * Each string's position is its lookup id for getText, so inserting or removing an entry shifts
   * every later id. Some texts repeat at different positions, and one entry is the empty string.
   */
  private static String[] texts = {
      "请稍候", "未知", "是", "否", "圈数", "位置",
      "自动驾驶", "哦耶！炸掉一个。", "哈！中了我的埋伏！",
      "你击中他了！", "目前的比赛进度会被删除，你确定要继续吗？", "已锁",
      "主要", "新游戏", "档案", "继续游戏", "选项", "退出",
      "帮助", "开启音乐？", "声音选项", "选择语言",
      "关于", "游戏模式", "个人赛", "锦标赛", "选择赛道", "赛段名：",
      "地点：", "长度：", "公里", "鲁提拉斯", "萨拉马", "珀特萨斯特",
      "卡勒姆", "选择飞行器", "已解锁", "游戏模式：锦标赛", "地点： ", "特点： ",
      "飞行器", "音乐选择器", "选择器中的旋律", "锦标赛", "地点：",
      "等级：", "比赛结果：", "排名：", "轮次：", "当前赛道",
      "退出比赛？", "获胜者：", "分数：", "继续比赛？", "声音",
      "音量", "选择器", "开", "关", "甲壳虫", "飞毛腿", "风行者",
      "暂停", "继续", "退出", "退出比赛", "语言", "最高分",
      "人工智能", "玩家", "尼玛斯", "泰蒂斯", "莫库斯", "拉马",
      "兹哈", "尤尼玛", "尼斯", "莫嘎斯特", "鲁嘎斯特", "图拉伊",
      "高斯", "菲兹", "空", "", "完成", "名字：", "删除档案？",
      "在锦标赛过程中更换飞行器会取消你的比赛资格。\n\n你确定要这样做吗？",
      "激活", "编辑姓名",
      "选择飞行器", "删除档案？", "警告",
      "为了开始新游戏，你需要创建或激活一个档案。\n\n请" +
          "" +
          "在档案菜单中完成这些操作。",
      "关于《飙》\n版本",
      "\n\n(c) \n客服电话\n000-00000000 \n客服EMAIL：\nHo" +
          "tline@publisher.example \n" +
          "开发商:EXAMPLE STUDIO公司.",
      "关于", "静音", "音效", "选择音乐", "游戏声音：", "欢迎来到" +
      "比赛赛道。\n\n使用这些按键驾驶飞行器。", "目标是获胜，不要期待对手会手下" +
      "留情。你将面临火箭弹，手榴弹的攻击和拥有疯狂速度的对手的对抗。", "欢迎进入锦标赛模" +
      "式。准备好，比赛过程困难重重。为了赢得比赛，你要得到比对手更多的分数。比赛中的排" +
      "名越高，你获得的分数也越多。", "帮助", "速度", "转向", "装甲",
      "哦耶！炸掉一个。", "哈！中了我的埋伏！", "完美的一击！",
      "感到疼了么？", "刹车刹得好！", "你打中他了！", "你击中他了！",
      "再见，小鬼！", "你能做得更好！", "快点，再快点！", "谁也阻拦不了我！",
      "再快点..加油！", "干的太棒了！", "开的很快..真不错！", "哦，这圈真快！",
      "让他们瞧瞧。", "反向操纵！", "飙", "完美的开始", "选择场地",
      "拣起", "给你一颗火箭", "给你一个地雷", "给你一个推进器",
      "给你一个自动驾驶器", "给你一个防护罩", "道具", "火箭会自" +
      "动搜寻附近的目标并且瞄准它发射。", "手榴弹会在碰到飞行器时爆炸。", "如果显示" +
      "屏上的蓝色图标闪烁，表示附近有对手。", "如果显示屏上的红色图标闪烁，表示一枚火" +
      "箭弹已经锁定你并且向你袭来。", "显示屏上最后一个图标表示你当前可以使用的道具。", "显" +
      "示图标", "蓝色", "绿色", "红色", "黄色", "青色", "火箭", "手" +
      "榴弹", "在比赛过程中，你会碰到许多道具。接下来将会介绍这些重要的道具" +
      "的作用。按右键暂停滚动字幕，按左键加速字幕滚动速度。", "红色图标", "蓝色图标",
      "目录图标", "出发！", "选择器", "标题：", "作曲：",
      "JOHN DOE", "JANE DOE", "(C)" +
      "2005 EXAMPLE SOUND", "曲目1", "曲目2", "曲目3",
      "曲目4", "曲目5", "退出游戏？", "游戏说明", "操作", "飞行器",
      "道具/显示屏", "提示", "额外奖励", "游戏简介：\n\n度身定作的" +
          "梦幻音乐，超现实的游戏画面，带您进入真实的太空之旅。您将扮演太空飞行员，驾驶您" +
          "心仪的飞行器驰骋赛场，与对手比拼速度和技巧。变化多端的赛道设计将带给您无限美妙体" +
          "验。\n\n\n游戏规则：\n\n游戏中共有2种游戏模式。个人赛的目标是获胜，不要" +
          "期待对手会手下留情。你将面临火箭弹，手榴弹的攻击和拥有疯狂速度的对手的对抗。如果" +
          "获胜就可以在其他赛道比赛，另外一种新的游戏模式：锦标赛也可以获准参加。锦标赛模式" +
          "中的比赛困难重重。为了赢得比赛，你要得到比对手更多的分数。比赛中的排名越高，你获" +
          "得的分数也越多。\n如果获胜，新的比赛会被解锁。", "菜单\n使用方向键浏览菜" +
      "单。左软键选择，右软键返回。\n\n游戏中\n\n按左/右/4/6键驾驶飞行器。按左软键暂" +
      "停游戏，按确认键或5键使用道具，方向键下和数字8键有减速作用。", "游戏中共有3种具有不" +
      "同外观和性能的飞行器，在选择飞行器页面可以使用左右键观察它们的性能。注意：不是所有" +
      "飞行器一开始都能使用。", "在游戏中获胜，将有额外的奖励，比如解锁新的飞行器，新的赛" +
      "道，音乐选择器以及新的游戏模式。", "你排在第", " 位 \n\n你需要赢得第一个比赛来解" +
      "锁其他游戏内容。", "更多精彩", "社区", "玩家龙虎榜",
      "推荐好友",
      "查看一下龙虎榜吧，看看有多少人的成绩比您更发烧，赶超前人，誓夺第一～！" +
          "玩家龙虎榜" +
          "1.5元\n\n\n查看积分             取消",
      "\n\n\n推荐朋友一起来《飙》吧，*号键删除（会有两条信息发送，一条直" +
          "接发送给你的朋友，另一条由服务器生成链接后发送给你的朋友以方便下载，推荐成功增加额" +
          "外积分100，不收取信息费）。",};

  /**
   * Shifting right by one halves the slot count and drops any odd trailing slot, so 7 slots give 3
   * entries.
   */
  public static final int getPairCount() {
    return pairs.length >> 1;
  }

  public static final String getKey(int index) {
    // Entry 2 reads slot 4. A negative index passes this check and then fails on the array access.
    if (index < (pairs.length >> 1)) {
      return pairs[index << 1];
    }
    return "langset error";
  }

  /**
   * Tests only that texts is non-null, not pairs.
   */
  public static final boolean isLoaded() {
    if (texts == null) {
      return false;
    }
    return true;
  }

  public static final String getText(int index) {
    // Only indexes at or past the end get the marker text. A negative index still reaches the
    // array access and throws.
    if (index < texts.length) {
      return texts[index];
    }
    return "langfault";
  }

}
