import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
   static Displayable currentDisplayable = null;
   private static int keyCode = 0;
   private static int cursorPos = 0;
   private static int frameCounter = 0;
   private static boolean needRedraw = true;
   private static long blinkDeadline = 0L;
   private static long elapsedMs = 0L;
   private static boolean blinkOn = false;
   private static Graphics screenGraphics;
   public static String[] labels2 = new String[]{"确认", "取消", "请稍等", "女", "男", "错误", "返回", "选单", "输入", "已经登出"};
   private static final Command okCommand = new Command(labels2[0], 4, 1);
   private static final Command cancelCommand = new Command(labels2[1], 3, 1);
   private static Command backCommand;
   private static Command softKeyLeft;
   private static Command softKeyRight;
   static Form dialogForm;
   static Form infoForm;
   static StringItem infoItem;
   static Vector messages;
   static TextField inputField;
   static String inputText;
   static StringBuffer logBuffer;
   static int gender;
   static int lastAction;

   Downloader network = new Downloader();
   public static int serverTime;
   public static byte flagByte;
   public static Vector pendingActions;
   public static long lastActionTime;
   public static Hashtable cache;
   int flags = 0;
   public static byte keyMapMode;
   int nextState = 26;
   int menuCursor;
   int failCount;
   private static final String[] loadingFrames;
   private static final int loadingFrameCount;
   public static String[] labels;
   public static String playerName;
   public static String password;
   public static String clientVersion;
   public static String clientBuild;
   public static byte regionIndex;
   public static byte serverIndex;
   public static int sessionId;
   public static int goldAmount;
   public static int actionType;
   public static int accountId;
   public static int targetId;
   public static int pendingAction;
   public static long coinBalance;
   public static final String[] homeCities;
   public static final String[] serverHosts;
   public static String[] serverUrls;
   public static int clientVersion2;
   public static Image[] bannerImages;
   public static short screenWidth;
   public static short screenHeight;
   public static short centerX;
   public static short centerY;
   public static final int lineHeight;

   public final int handleAction2(int eventType, int keyParam) {
      String message = "";
      switch(eventType) {
      case 1:
         needRedraw = true;
         String loginUrl = buildLoginUrl((byte)62, playerName, password);
         String requestUrl = loginUrl + "&" + "server=" + serverUrls[serverIndex];
         network.enqueue(requestUrl);
         frameCounter = 0;
         blinkOn = keyParam != 0;
         break;
      case 2:
         if(keyParam == 65537) {
            return 5;
         }

         if(TextMenu.current != null) {
            if(keyParam == 65536) {
               keyParam = 53;
            }

            if(TextMenu.current.handleKey(keyParam, keyCode) == 0) {
               return 14;
            }
         } else {
            sleepMillis(500L);
            if(network.data != null) {
               DataInputStream dataInputStream = toDataInput(network.data);
               network.data = null;
               int result;
               try {
                  if((result = dataInputStream.readInt()) > 0) {
                     sessionId = dataInputStream.readInt();
                     dataInputStream.readShort();
                     dataInputStream.readShort();
                     Unit.selectedIndex = dataInputStream.readByte();
                     message = dataInputStream.readUTF();
                  }
               } catch (Exception e) {
                  showError(labels2[5], e);
                  return 5;
               }

               if(result > 0) {
                  accountId = result;
                  String[] options = new String[]{labels2[0]};
                  String[] lines = new String[]{message};
                  TextMenu.current = new TextMenu(-1, 4, -1, -1, options, (int[])null, -1, lineHeight + lineHeight, -1, screenHeight - lineHeight - lineHeight - 4, lines);
                  setSoftKeys(okCommand,null);
                  needRedraw = true;
                  break;
               } else if(result == -3) {
                  showError(labels[14],null);
               } else if(result == -4) {
                  showError(labels[11],null);
               } else if(result == -9) {
                  showError("人数已满",null);
               } else {
                  showError(labels2[5] + result,null);
               }

               return 5;
            }
         }
         break;
      case 3:
         TextMenu.current = null;
         playerName = null;
         clientVersion = null;
         labels = null;
         clearCommands();
         break;
      case 4:
         if(TextMenu.current != null) {
            TextMenu.current.paint(screenGraphics);
         } else {
            paintLoading(screenGraphics);
         }
      }

      return 0;
   }

   public final int handleSplash(int eventType, int param) {
      switch(eventType) {
      case 1:
         nextState = param == 0?26:3;
         elapsedMs = System.currentTimeMillis() + 3000L;
         break;
      case 2:
         if(param == 35) {
            return nextState;
         }

         if(System.currentTimeMillis() > elapsedMs) {
            return nextState;
         }
         break;
      case 4:
         screenGraphics.setColor(16777215);
         screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
         if(bannerImages == null) {
            drawOutlinedText(screenGraphics, 16777215, "[logo.png]", centerX, centerY, 33);
         } else {
            screenGraphics.drawImage(bannerImages[param], centerX, centerY, 3);
         }
      }

      return 0;
   }

   public final int handleVersionScreen(int eventType, int param) {
      switch(eventType) {
      case 1:
         needRedraw = true;
         blinkDeadline = 0L;
         blinkOn = true;
         break;
      case 2:
         long now;
         if((now = System.currentTimeMillis()) > blinkDeadline) {
            blinkOn = !blinkOn;
            if(blinkOn) {
               blinkDeadline = now + 800L;
            } else {
               blinkDeadline = now + 200L;
            }
         }

         if(param != 0) {
            return 5;
         }
         break;
      case 3:
         bannerImages = null;
         System.gc();
         break;
      case 4:
         resetClip(screenGraphics);
         screenGraphics.setColor(3355443);
         screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
         if(bannerImages != null) {
            screenGraphics.drawImage(bannerImages[2], centerX, centerY - 20, 3);
         }

         if(blinkOn) {
            screenGraphics.setColor(16777215);
            screenGraphics.drawString("2007迎春版", centerX, screenHeight - 10, 33);
         }
      }

      return 0;
   }

   public final int handleRechargeMenu(int eventType, int param) {
      switch(eventType) {
      case 1:
         Downloader.useFallback = false;
         Downloader.firstRun = true;
         Unit.clearAll();
         Unit.scratch = null;
         Unit.dataLoaded = false;
         ScriptCommand.clearAll();
         ScriptCommand.commandList = null;
         ScriptCommand.commandIndex = ScriptCommand.savedIndex = -1;
         targetId = pendingAction = -1;
         if(labels == null) {
            labels = loadStrings("/l");
         }

         setSoftKeys(okCommand,null);
         String[] options = new String[]{labels[0], labels[1], labels[2], "充值", labels[4]};
         TextMenu.current = new TextMenu(-1, 3 + lineHeight, -1, screenHeight - (lineHeight << 1), options, (int[])null, -1, -1, -1, -1, (String[])null);
         needRedraw = true;
         currentDisplayable = this;
         break;
      case 2:
         network.data = null;
         if(TextMenu.current != null && param != 0) {
            if(param == 65537) {
               return 2;
            }

            if(param == 65536) {
               param = 53;
            }

            switch(TextMenu.current.handleKey(param, keyCode)) {
            case 0:
               return 6;
            case 1:
               return 263;
            case 2:
               return 4;
            case 3:
               return 32;
            case 4:
               return 2;
            }
         }
         break;
      case 3:
         clearCommands();
         TextMenu.current.itemLines = (String[][])null;
         TextMenu.current = null;
         System.gc();
         break;
      case 4:
         drawHeader();
         if(TextMenu.current != null) {
            TextMenu.current.paint(screenGraphics);
            resetClip(screenGraphics);
            screenGraphics.drawString(((MIDlet)MainMidlet.instance).getAppProperty("MIDlet-Version"), 0, 0, 20);
            drawOutlinedText(screenGraphics, 16777215, "www.samplesoft.example", centerX, screenHeight - 1, 33);
         }
      }

      return 0;
   }

   public final int handleRechargeRequest(int eventType, int param) {
      switch(eventType) {
      case 1:
         goldAmount = -99;
         actionType = 5;
         TextMenu.current = null;
         needRedraw = true;
         setSoftKeys(null, cancelCommand);
         if(!network.hasPending()) {
            Downloader.useFallback = true;
            Downloader.firstRun = true;
         }

         return 0;
      case 2:
         if(param == 65537) {
            return 5;
         }

         if(TextMenu.current != null) {
            int choice;
            if((choice = TextMenu.current.handleKey(param, keyCode)) == 0) {
               return 29;
            }

            if(choice == 1) {
               return 5;
            }
            return 0;
         }

         if(!network.hasPending()) {
            String requestUrl = serverHosts[regionIndex] + "/servlet/h?r=" + 1 + "&" + "username=" + bytesToHex(stringToBytes(playerName)) + "&" + "aID=" + 2;
            network.enqueue(requestUrl);
         }

         sleepMillis(500L);
         if(network.data != null) {
            DataInputStream dataInputStream = toDataInput(network.data);
            network.data = null;

            try {
               accountId = dataInputStream.readInt();
               goldAmount = dataInputStream.readInt();
               dataInputStream.readInt();
               if(goldAmount < 0) {
                  if(goldAmount == -2) {
                     showError("此用户不存在",null);
                     return 5;
                  }

                  showError("网络繁忙:" + goldAmount,null);
                  return 5;
               }

               ValidationData.validUrl = dataInputStream.readUTF();
            } catch (Exception e) {
               e.printStackTrace();
               return 0;
            }

            String message = "用户名:" + playerName + "\n" +
                                  "区:" + homeCities[regionIndex] + "\n" +
                                  "充点券:2";
            String[] options = new String[]{"充值", "取消"};
            String[] lines = new String[]{message, message};
            TextMenu.current = new TextMenu(-1, -1, -1, -1, options, (int[])null, -1, -1, -1, -1, lines);
            setSoftKeys(okCommand,cancelCommand);
            needRedraw = true;
            break;
         }

         return 0;
      case 3:
         TextMenu.current = null;
         return 0;
      case 4:
         break;
      default:
         return 0;
      }

      if(TextMenu.current != null) {
         TextMenu.current.paint(screenGraphics);
      } else {
         paintLoading(screenGraphics);
      }

      return 0;
   }

   public final int handleUsernameForm(int eventType, int param) {
      switch(eventType) {
      case 1:
         prepareInput();
         dialogForm = createAccountForm(2);
         dialogForm.addCommand(okCommand);
         dialogForm.addCommand(cancelCommand);
         dialogForm.setCommandListener(this);
         MainMidlet.display.setCurrent(dialogForm);
         break;
      case 2:
         if(param != 0) {
            switch(param) {
            case 65536:
               int formState = readFormState(dialogForm);
               if(validateFields(formState, 2) == 0) {
                  showError("用户名不能为空",null);
                  return 5;
               }

               saveSettings();
               return 33;
            case 65537:
               return 5;
            }
         }
         break;
      case 3:
         MainMidlet.display.setCurrent(this);
         dialogForm = null;
      }

      return 0;
   }

   public final int handleVoucher(int eventType, int param) {
      String requestUrl;
      switch(eventType) {
      case 1:
         TextMenu.current = null;
         needRedraw = true;
         setSoftKeys(null, cancelCommand);
         break;
      case 2:
         if(param == 65537) {
            return 5;
         }

         if(TextMenu.current != null) {
            switch(TextMenu.current.handleKey(param, keyCode)) {
            case 0:
               return 30;
            case 1:
               return 5;
            default:
               return 0;
            }
         } else {
            if(!network.hasPending()) {
               requestUrl = ValidationData.buildUrl(goldAmount, 1, 1);
               network.enqueue(requestUrl);
               return 0;
            }

            byte[] response;
            if((response = network.data) == null) {
               sleepMillis(500L);
               return 0;
            }

            network.data = null;
            int result;
            if((result = ValidationData.parse(response)) < 0) {
               if(result == -1) {
                  showError("操作失败",null);
                  return 5;
               }

               showError("网络繁忙:" + result,null);
               return 0;
            }

            String[] options = new String[]{"确定", "取消"};
            String[] lines = new String[]{ValidationData.title, ValidationData.title};
            TextMenu.current = new TextMenu(-1, -1, -1, -1, options, (int[])null, -1, -1, -1, -1, lines);
            setSoftKeys(okCommand,cancelCommand);
            needRedraw = true;
            return 0;
         }
      case 3:
         TextMenu.current = null;
         return 0;
      case 4:
         if(TextMenu.current != null) {
            TextMenu.current.paint(screenGraphics);
         } else {
            paintLoading(screenGraphics);
         }
      }

      return 0;
   }

   public final int handleCoinResult(int eventType, int param) {
      switch(eventType) {
      case 1:
         setSoftKeys(okCommand,null);
         break;
      case 2:
         if(TextMenu.current != null) {
            switch(TextMenu.current.handleKey(param, keyCode)) {
            case 0:
               TextMenu.current = null;
               return 0;
            case 1:
               return 5;
            case 2:
               String errorReport = "_coin=" + coinBalance +
                                            "_region=" + regionIndex +
                                            "_link=" + escapeParam(ValidationData.author, 0) +
                                            "_pid=" + accountId +
                                            "_username=" + escapeParam(playerName, 0);
               network.enqueue("wap.samplewap.example/game/ic?errorMsg=" + errorReport);
               TextMenu.current = null;
               showError("报错中",null);
               return 5;
            default:
               return 0;
            }
         }

         if(!network.hasPending()) {
            String requestUrl = serverHosts[regionIndex] + "/servlet/h?r=" + 1 + "&" +
                        "p=" + accountId + "&" +
                        "cID=" + coinBalance + "&" +
                        "aID=" + actionType + "&" +
                        "msisdn=" + ValidationData.url;
            network.enqueue(requestUrl);
            break;
         }

         byte[] response;
         if((response = network.data) == null) {
            sleepMillis(500L);
            break;
         }

         network.data = null;
         ByteArrayInputStream byteStream = new ByteArrayInputStream(response);
         DataInputStream dataInputStream = new DataInputStream(byteStream);
         int result = -1;

         try {
            result = dataInputStream.readInt();
         } catch (Exception e) {
            e.printStackTrace();
         }

         switch(result) {
         case -14:
            showError("操作不成功, 银币无效:" + coinBalance,null);
            break;
         default:
            if(result >= 0) {
               if(actionType == 1) {
                  showError("激活成功",null);
                  return 10;
               }

               if(actionType == 5) {
                  showError("充值成功,剩余点券:" + result,null);
                  return 5;
               }
            } else {
               showError("操作错误:" + result + "银币:" + coinBalance,null);
            }
            break;
         case -2:
            showError("用户不存在,银币:" + coinBalance,null);
         }

         String[] options = new String[]{"重试", "取消", "报错"};
         String[] lines = new String[]{"银币:" + coinBalance + "  用户名:" + playerName + "  ID:" + accountId};
         TextMenu.current = new TextMenu(-1, -1, -1, -1, options, (int[])null, -1, -1, -1, -1, lines);
         break;
      case 3:
         TextMenu.current = null;
         ValidationData.author = null;
         ValidationData.title = null;
         break;
      case 4:
         if(TextMenu.current != null) {
            TextMenu.current.paint(screenGraphics);
         } else {
            paintLoading(screenGraphics);
         }
      }

      return 0;
   }

   public final int handleReferPages(int eventType, int param) {
      switch(eventType) {
      case 1:
         TextMenu.current = null;
         ValidationData.loaded = true;
         setSoftKeys(okCommand,cancelCommand);
         needRedraw = true;
         menuCursor = 0;
         break;
      case 2:
         if(param == 65537) {
            return 5;
         }

         if(TextMenu.current != null) {
            int choice;
            if((choice = TextMenu.current.handleKey(param, keyCode)) == 0) {
               TextMenu.current = null;
            }

            if(choice == 1) {
               return 5;
            }
            break;
         }

         if(!network.hasPending()) {
            network.enqueue(ValidationData.withPort(ValidationData.author));
            break;
         }

         byte[] bytes;
         if((bytes = network.data) == null) {
            sleepMillis(500L);
            break;
         }

         network.data = null;
         if(bytes.length <= 2) {
            String[] options = new String[]{"重试", "取消"};
            String[] lines = new String[]{"显示错误信息" + ValidationData.note};
            TextMenu.current = new TextMenu(-1, -1, -1, -1, options, (int[])null, -1, -1, -1, -1, lines);
            setSoftKeys(okCommand,cancelCommand);
            break;
         }
         String page = new String(bytes);
         String errorText = "";
         if(menuCursor >= ValidationData.count) {
            coinBalance = 0L;

            try {
               coinBalance = Long.parseLong(page);
            } catch (Exception e) {
               if(page.indexOf(",") < 0) {
                  break;
               }

               // reply has the form "coins,...,message"
               String coinText = page.substring(0, page.indexOf(","));
               page.substring(page.indexOf(",") + 1, page.indexOf(",", page.indexOf(",") + 1));
               errorText = page.substring(page.indexOf(",", page.indexOf(",") + 1) + 1);

               try {
                  coinBalance = Long.parseLong(coinText);
               } catch (NumberFormatException nfe) {
                  errorText = ValidationData.note;
               }
            }

            if(coinBalance <= 0L) {
               showError(errorText,null);
               return 5;
            }

            return 28;
         }
         String baseUrl = ValidationData.parentDir(ValidationData.author);
         String nextUrl;
         if(!(nextUrl = ValidationData.findHref(page, ValidationData.data[menuCursor] - 1)).startsWith("http://")) {
            nextUrl = baseUrl + nextUrl;
         }

         if(nextUrl.endsWith("Samplesoft")) {
            ++this.failCount;
            if(this.failCount >= 3) {
               showError(ValidationData.note,null);
               return 5;
            }
         } else {
            if(page.indexOf("sendreferer") >= 0) {
               Downloader.referer = ValidationData.author;
            }

            ValidationData.author = nextUrl;
            ++this.menuCursor;
         }
         break;
      case 3:
         ValidationData.loaded = true;
         TextMenu.current = null;
         ValidationData.validUrl = null;
         break;
      case 4:
         if(TextMenu.current != null) {
            TextMenu.current.paint(screenGraphics);
         } else {
            paintLoading(screenGraphics);
         }
      }

      return 0;
   }

   final int handleAboutForm(int eventType, int param) {
      switch(eventType) {
      case 1:
         String title = labels[2];
         String helpText = labels[25];
         String body = helpText + "\n\n关于 \n" + labels[27];
         dialogForm = new Form(title);
         dialogForm.append(body);
         dialogForm.addCommand(backCommand);
         dialogForm.setCommandListener(this);
         currentDisplayable = dialogForm;
         break;
      case 2:
         if(param == 65539) {
            return 5;
         }
         break;
      case 3:
         dialogForm = null;
         currentDisplayable = this;
      }

      return 0;
   }

   static final String buildLoginUrl(byte requestType, String username, String password) {
      String host = requestType != 60 && requestType != 61?serverUrls[serverIndex]:serverHosts[regionIndex];
      String base = host + "/servlet/h?r=";
      return base + requestType + "&" + "username=" + bytesToHex(stringToBytes(username)) + "&" + "pw=" + password + "&" + "op=" + 3 + "&" + "ver=" + clientVersion2;
   }

   static final String buildPlayerUrl(byte requestType, int playerId) {
      String host = serverUrls[serverIndex];
      String base = host + "/servlet/h?r=";
      return base + requestType + "&" + "p=" + playerId;
   }

   final int handleLoginResult(int eventType, int param) {
      switch(eventType) {
      case 1:
         needRedraw = true;
         String requestUrl;
         requestUrl = new StringBuffer().append(buildLoginUrl((byte)60, playerName, password)).append("LOrR").toString();
         network.enqueue(requestUrl);
         frameCounter = 0;
         setSoftKeys(okCommand,cancelCommand);
         break;
      case 2:
         sleepMillis(200L);
         ++frameCounter;
         if(param == 65537) {
            return 2;
         }
         if(network.data != null) {
            DataInputStream dataInputStream = toDataInput(network.data);
            network.data = null;
            int reply = readServerReply(dataInputStream);
            closeInput((InputStream)dataInputStream);
            if(reply > 0) {
               accountId = reply;
               return 8;
            }

            switch(reply) {
            case -12:
               return 29;
            case -9:
               showError(labels[20],null);
               break;
            case -7:
            case -3:
               showError(labels[14],null);
               break;
            case -6:
               showError(labels[24],null);
               break;
            case -5:
               showError(labels[12],null);
               break;
            case -4:
               showError(labels[11],null);
               break;
            case -2:
            case -1:
               showError(labels[13],null);
               break;
            default:
               showError(labels[15] + reply,null);
            }
            return 5;
         }
         break;
      case 3:
         clearCommands();
         break;
      case 4:
         paintLoading(screenGraphics);
      }

      return 0;
   }

   private void paintMain(Graphics graphics) {
      drawFrame(graphics);
      drawUnit(graphics, keyMapMode);
      drawStatusBar(graphics, (char)(cursorPos >> 8), network.hasPending());
      drawSoftKeys(graphics, softKeyLeft, softKeyRight);
      drawEffects(graphics);
      graphics.setColor(16777215);
      ++frameCounter;
      if(frameCounter >= loadingFrameCount) {
         frameCounter = 0;
      }

      graphics.drawString(loadingFrames[frameCounter], centerX, centerY, 17);
   }

   private void paintLoading(Graphics graphics) {
      resetClip(graphics);
      graphics.setColor(0);
      graphics.fillRect(0, centerY - lineHeight, screenWidth, (lineHeight << 1) + 1);
      graphics.setColor(16777215);
      ++frameCounter;
      graphics.drawString(loadingFrames[frameCounter % loadingFrameCount], centerX, centerY - (lineHeight >> 1), 17);
   }

   static {
      backCommand = new Command(labels2[6], 3, 1);
      softKeyLeft = null;
      softKeyRight = null;
      dialogForm = null;
      infoForm = null;
      infoItem = null;
      messages = new Vector();
      inputField = null;
      inputText = "";
      logBuffer = new StringBuffer();
   }
}
