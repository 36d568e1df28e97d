/*
 * Shows full-screen offer pages that describe a paid feature and its price, lets the player scroll
 * them, and sends the matching SMS from a background thread. The static menuState chooses the page
 * text, the soft-key labels and, in sendMenuMessage, the destination and body. Besides painting,
 * each drawMenu call advances the arrow animation and consumes scroll keys from
 * FontLayout.lastCode. A single reused SmsSender carries the message, while the static flags sent
 * and failed report the outcome of run.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender
  implements Runnable
{
  /**
   * Outcome flags, written by run on the sending thread and cleared by prepare and reset.
   */
  static boolean sent = false;
  static boolean failed = false;
  static String address = null;
  private String message;
  private static SmsSender instance = null;

  /**
   * Copied once when the class initializes, so later changes to the GameView sizes are not seen
   * here.
   */
  static int screenWidth = GameView.screenWidth;
  static int screenHeight = GameView.screenHeight;

  /**
   * Only cleared here, by a successful send.
   */
  static boolean pending = false;
  static boolean active = false;
  static boolean finished = false;

  static int frameCounter = 0;
  static int scrollOffset = 130;

  /**
   * Selects the offer page and is set back to 0 once a message is dispatched. States 3 and 4 have
   * no page text, only soft-key labels.
   */
  public static int menuState = 0;

  public static int arrowPhase = 0;

  public static int scrollIndex = 0;

  public static boolean canScrollUp = false;

  public static boolean canScrollDown = false;

  /**
   * Returns the single instance. If it already exists, its flags, address and message are reset so
   * each send starts clean.
   */
  public static final SmsSender getInstance()
  {
    if (instance == null)
      instance = new SmsSender();
    else {
      instance.reset();
    }
    return instance;
  }

  public static final void drawSending(Graphics g) {
    g.setColor(0);
    g.setClip(0, 0, screenWidth, screenHeight);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(255, 255, 255);
    g.drawString("短信发送中", 60, 70, 0);
    g.drawString("请等待...", 60, 110, 0);
  }

  public static final void drawFailed(Graphics g) {
    g.setColor(0);
    g.setClip(0, 0, screenWidth, screenHeight);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(255, 255, 255);
    g.drawString("短信发送失败", 65, 80, 0);
  }

  // Splits the text into lines no wider than textWidth, breaking at spaces and newlines where possible.
  static final String[] wrapText(String s, Font f, int textWidth)
  {
    String lines[] = null;
    if (s != null) {
      Vector vec = new Vector();
      int endOfPara = 0; int endOfLine = 0; int lineWidth = 0; int paraOffset = 0; int lineOffset = 0; 
      boolean skippedSpaces = false;

      // Worked example with every character one pixel wide and textWidth 3: "ab cd" overflows on
      // 'c', so the first line ends where that word starts and is "ab " with its trailing space;
      // "cd" then runs to the end. A null input returns null and an empty string returns an empty
      // array.
      for (; endOfPara < s.length(); endOfPara = lineOffset) {
        paraOffset = endOfPara;
        lineWidth = 0;
        endOfLine = (lineOffset = 0);
        skippedSpaces = false;
        do {
          if (paraOffset >= s.length())
            break;
          char c = s.charAt(paraOffset);
          // If spaces come right before the newline, the break point already set at the last of
          // them is kept.
          if (c == '\n') {
            if (!skippedSpaces)
              endOfLine = paraOffset;
            lineOffset = paraOffset + 1;
            break;
          }

          if (c == ' ') {
            endOfLine = (lineOffset = paraOffset);
            skippedSpaces = true;
          }
          else {
            // The first letter after spaces becomes the wrap point, so a wrapped line keeps its
            // trailing spaces and the next line starts with the word.
            if (skippedSpaces) {
              endOfLine = (lineOffset = paraOffset);
            }
            skippedSpaces = false;
          }
          lineWidth += f.charWidth(c);
          // Overflow on a space does not break; only a letter breaks the line. With no earlier
          // break point, the word is cut at the overflowing character.
          if ((lineWidth > textWidth) && (c != ' ')) {
            if (endOfLine == 0)
              endOfLine = paraOffset;
            if (lineOffset == 0) {
              lineOffset = paraOffset;
            }

            break;
          }
          paraOffset++;
        }
        while (true);

        // Reaching the end of the string takes the rest as the last line.
        if (paraOffset == s.length()) {
          endOfLine = (lineOffset = paraOffset);
        }
        vec.addElement(s.substring(endOfPara, endOfLine));
      }

      lines = new String[vec.size()];
      for (endOfPara = 0; endOfPara < lines.length; endOfPara++) {
        lines[endOfPara] = ((String)vec.elementAt(endOfPara));
      }
    }
    return lines;
  }

  public static final void drawMenu(Graphics g) {
    g.setColor(0);
    g.setClip(0, 0, screenWidth, screenHeight);
    g.fillRect(0, 0, screenWidth, screenHeight);

    g.setColor(255, 255, 255);
    String content = "";

    switch (menuState)
    {
    case 1:
      content = "您想欣赏游戏的各种美妙音乐吗？使用选择器可以满足您的要求，随时欣赏每一个游戏音乐，试试哦，1.5元。";
      break;
    case 8:
      content = "您想玩更多的赛道吗？更多的关卡可以使您更加的了解游戏的乐趣和爽快感觉。开启赛道1.5元。";
      break;
    case 5:
      content = "您想使用更多的飙车吗？？极限的速度，高超的性能等着你去尝试体会哦，试试吧，1辆飙车1.5元。";
      break;
    case 7:
      content = "游戏时间总是不够？？总是无法完成游戏？？您可以购买更多的时间，这样可以使您更好的完成游戏。购买一次增加时间60秒。1.5元";
      break;
    case 2:
      content = "查看一下龙虎榜吧，看看有多少人的成绩比您更发烧，赶超前人，誓夺第一～！玩家龙虎榜1.5元";
      break;
    case 6:
      content = "选择‘上传积分’，您的成绩将进行积分累加并参加网站排名，有机会参加各种活动；选择‘取消’，该积分不做累加，继续游戏。上传积分1.5元。";
    }

    g.setColor(2224896); 

    // Text is wrapped to the screen width less 40 pixels; an empty page gives no lines.
    String[] texts = wrapText(content, Font.getFont(0, 1, 0), screenWidth - 40);

    frameCounter += 1;
    if (frameCounter % 3 == 0) {
      scrollOffset -= 3;
    }
    if (scrollOffset <= -200) {
      scrollOffset = 150;
    }

    int gap = 4;
    int size = 32;
    // Line pitch is the measured font height plus the 4-pixel gap.
    int offsetX = 0; int offsetY = 0; int height = Font.getFont(size, 0, offsetX).getHeight() + gap;
    int width = screenWidth; int visibleBottom = screenHeight;
    // Slot of the first line. Each line is drawn 20 pixels above its slot, and a line whose slot
    // passes cpidy is not drawn but sets canScrollDown.
    int idy = 60 + height - 15;
    int cpidy = screenHeight - height - 20; 

    canScrollDown = false;

    // Drawing starts at scrollIndex, so scrolling moves the page one wrapped line at a time.
    for (int i = scrollIndex; i < texts.length; i++)
    {
      int widthCurrent = width;
      int lh = idy + height * (i - scrollIndex);
      if (lh > cpidy)
      {
        canScrollDown = true;
        break;
      }
      // Anchor 17 is Graphics.HCENTER|TOP, which centres each line on the screen.
      g.drawString(texts[i], widthCurrent >> 1, lh - 20, 17);
    }

    if (scrollIndex > 0)
      canScrollUp = true;
    else {
      canScrollUp = false;
    }

    if (canScrollUp) {
      int color = 0;
      int paintColor = 16777215; 

      g.setColor(16711680);
      // The arrows bob by arrowPhase, which cycles 0, 1, 2 across calls.
      drawArrow(g, width >> 1, idy - height - gap - arrowPhase, 0, paintColor, color);
    }

    if (canScrollDown) {
      int color = 0;
      int paintColor = 16777215;

      g.setColor(16711680);
      drawArrow(g, width >> 1, cpidy + height - gap + 3 + arrowPhase - 10, 1, paintColor, color);
    }

    arrowPhase += 1;
    if (arrowPhase > 2) {
      arrowPhase = 0;
    }
    // Codes -1 or 50 scroll up and -2 or 56 scroll down; 50 and 56 are the MIDP codes for keys 2
    // and 8. The code is reset to 0 so one press moves one line, and the new scrollIndex shows on
    // the next call.
    if ((FontLayout.lastCode == -1) || (FontLayout.lastCode == 50)) {
      if (canScrollUp) {
        scrollIndex -= 1;
        if (scrollIndex < 0) {
          scrollIndex = 0;
        }
      }
      FontLayout.lastCode = 0;
    }
    else if ((FontLayout.lastCode == -2) || 
      (FontLayout.lastCode == 56)) {
      if (canScrollDown) {
        scrollIndex += 1;
      }
      FontLayout.lastCode = 0;
    }

    g.setColor(0);
    g.fillRect(0, 300, 240, 20);
    g.setColor(255, 255, 255);
    // Soft-key labels for each state; any state not listed draws none.
    switch (menuState)
    {
    case 3:
    case 4:
      g.drawString("返回", 5, 150, 0);
      g.drawString("确定", screenWidth - 50, 150, 0);
      break;
    case 7:
    case 6:
      g.drawString("确认", 5, 170, 0);
      g.drawString("取消", screenWidth - 40, 170, 0);
      break;
    case 5:
      g.drawString("开启飙车", 5, 170, 0);
      g.drawString("返回", screenWidth - 65, 170, 0);
      break;
    case 8:
      g.drawString("开启赛道", 5, 170, 0);
      g.drawString("返回", screenWidth - 65, 170, 0);
      break;
    case 1:
      g.drawString("选择器", 5, 170, 0);
      g.drawString("返回", screenWidth - 50, 170, 0);
      break;
    case 2:
      g.drawString("取消", 5, 150, 0);
      g.drawString("查看积分", screenWidth - 65, 150, 0);
    }
  }

  public static final void drawArrow(Graphics g, int x, int y, int dir, int paintColor, int shadowColor)
  {
    // The arrow is a 6-row triangle centred on x. Direction 0 has its tip at y and widens
    // downward, so it points up; direction 1 widens upward and points down. Any other direction
    // draws nothing.
    g.setColor(paintColor);
    int width = 6;
    switch (dir)
    {
    case 0:
      for (int i = 0; i < width; i++) {
        g.drawLine(x - i, y + i, x + i, y + i);
      }

      // A 4-row inner triangle in shadowColor, shifted one pixel toward the wide end, is drawn
      // only when the two colours differ.
      if (paintColor == shadowColor) break;
      g.setColor(shadowColor);
      for (int i = 0; i < width - 2; i++) {
        g.drawLine(x - i, y + 1 + i, x + i, y + 1 + i);
      }
      break;
    case 1:
      for (int i = 0; i < width; i++) {
        g.drawLine(x - i, y - i, x + i, y - i);
      }

      if (paintColor == shadowColor) break;
      g.setColor(shadowColor);
      for (int i = 0; i < width - 2; i++) {
        g.drawLine(x - i, y - 1 - i, x + i, y - 1 - i);
      }
    }
  }

  public static final void sendMenuMessage()
  {
    SmsSender sender = getInstance();
    // States 5, 8 and 1 send the same purchase body, and 2 and 6 append Stage.elderCount. State 3
    // sends a fixed recommendation to Main.friendNumber, and state 4 sends that number to
    // Main.smsNumber. Any other state leaves the instance reset with a null address.
    switch (menuState)
    {
    case 3:
      sender.prepare(Main.friendNumber, "强烈推荐手机游戏《飙》看似简单，巧妙无穷。进http://wap.game.example，或等会打开帮你申请的链接下载。");
      break;
    case 4:
      sender.prepare(Main.smsNumber, "YXTJ00 " + Main.smsChannel + Main.smsGameId + " " + Main.friendNumber);
      break;
    case 8:
      sender.prepare(Main.smsNumber, Main.smsOpCode + "BY" + Main.smsPriceId + " " + Main.smsChannel + Main.smsGameId + " IF2");
      break;
    case 5:
      sender.prepare(Main.smsNumber, Main.smsOpCode + "BY" + Main.smsPriceId + " " + Main.smsChannel + Main.smsGameId + " IF2");
      break;
    case 7:
      sender.prepare(Main.smsNumber, Main.smsOpCode + "BY" + Main.smsPriceId + " " + Main.smsChannel + Main.smsGameId + " IF7");
      break;
    case 1:
      sender.prepare(Main.smsNumber, Main.smsOpCode + "BY" + Main.smsPriceId + " " + Main.smsChannel + Main.smsGameId + " IF2");
      break;
    case 2:
      sender.prepare(Main.smsNumber, Main.smsOpCode + "SC" + Main.smsPriceId + " " + Main.smsChannel + Main.smsGameId + " " + Stage.elderCount);
      break;
    case 6:
      sender.prepare(Main.smsNumber, Main.smsOpCode + "SC" + Main.smsPriceId + " " + Main.smsChannel + Main.smsGameId + " " + Stage.elderCount);
    }

    // Each call starts a new thread so drawing can continue. menuState is cleared at once, before
    // the send finishes, and the result shows up later in sent or failed.
    Thread t = new Thread(sender);
    t.start();

    menuState = 0;
  }

  private SmsSender()
  {
    reset();
  }

  public final synchronized void prepare(String phoneNumber, String message)
  {
    address = new StringBuffer("sms://").append(phoneNumber).toString();
    // A null or empty body is replaced by a warning text, so a message is always set.
    if ((message == null) || (message.equals(""))) {
      message = "[WARN] Error formatted message!";
    }
    this.message = message;
    System.out.println(new StringBuffer("[SMS] ").append(message).append(address).toString());

    sent = false;
    failed = false;
  }

  public final void run() {
    MessageConnection smsconn = null;
    try {
      smsconn = (MessageConnection)Connector.open(address);

      TextMessage txtmessage = (TextMessage)smsconn.newMessage("text");

      txtmessage.setPayloadText(message);

      smsconn.send(txtmessage);
      sent = true;
      pending = false;
    } catch (Exception e) {
      failed = true;
    }
    finally {
      // An opened connection is closed whatever the outcome; a failure to close is only printed.
      if (smsconn != null)
        try {
          smsconn.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
    }
  }

  private void reset()
  {
    // Also called from the constructor, so a new instance starts with both flags false and no
    // address or message.
    sent = false;
    failed = false;
    address = null;
    message = null;
  }
}
