import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

//父类 FullCanvas;  implements Runnable, CommandListener;
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
	static Displayable currentDisplayable = null;
	int currentState = -1;  //游戏状态
	private static int lastKey = 0;
	private static int keyCode = 0;
	private static int cursorPos = 0;
	private static long keyTime = 0L;
	public static TextMenu alertScreen = null;
	private static boolean needRedraw = true;  //是否需要渲染
	private static long blinkDeadline = 0L;
	private static long elapsedMs = 0L;

	private static Graphics screenGraphics;  //绘图类
	private static DirectGraphics directGraphics;  //像素绘图类

	//文本  如确认，取消，请稍等，女，男，错误，返回，选单，输入，已经登出
	public static String[] labels2 = { "确认", "取消", "请稍等", "女", "男", "错误", "返回", "选单", "输入", "已经登出" };
	public static final String[] raceNames = { "人类", "亡灵", "精灵", "牛头" };
	private int cursorPos2;
	private boolean confirmShown;
	private static final Command okCommand = new Command(labels2[0], 4, 1);   //Command(String label, int commandType, int priority)
	private static final Command cancelCommand = new Command(labels2[1], 3, 1);  
	private static Command menuCommand = new Command(labels2[7], 4, 1);  
	private static Command backCommand = new Command(labels2[6], 3, 1); 
	private static final Command cmdSend = new Command("发送", 4, 1); 
	private static Command softKeyLeft = null;   
	private static Command softKeyRight = null;

	static int menuMode = 0;
	static Form dialogForm = null;  
	static Form infoForm = null; 
	static StringItem infoItem = null; 	 
	static Vector messages = new Vector();  //list类
	static TextField inputField = null;
	static String inputText = "";
	static StringBuffer logBuffer = new StringBuffer();

	static int gender;
	static int lastAction;

	Downloader network = new Downloader();  //http连接处理
	public static long lastActionTime;

	public static Hashtable cache;   //Table类
	public static int maxMailId;  
	public static int lastIndex;

	int flags = 0;
	public static String[] dataNames;  

	public static String[] itemDescs;
	public static int[] itemActions;  
	public static short bagUsed;

	int menuCursor = 0;  
	int failCount = 0;

	int cursorX;
	int colCount;

	public Form mailForm = null;    	//邮件Form
	public TextField nameField = null;
	public TextField passwordField = null;
	public static String[] labels;
	public static String playerName;
	public static String playerName2;  
	public static String password;
	public static String clientVersion;
	public static String clientBuild;
	public static boolean hasAccount;  
	public static boolean debugMode;
	public static byte regionIndex;  
	public static byte serverIndex;
	public static int sessionId;
	public static int goldAmount;
	public static int actionType;
	public static int accountId;
	public static final String[] homeCities;
	public static String[] friendNames;
	public static String[] serverUrls;
	public static int clientVersion2;  
	public static short screenWidth;  
	public static short screenHeight; 
	public static final Font labelFont;  
	public static final int lineHeight;

	final int processLoginState(int state, int key) {
		int result = 0;

		switch (state) {
		case 1:
			int code = gender + (lastAction << 1);
			needRedraw = true;
			String url = buildServletUrl((byte) 61, playerName, password) + "&rpn=" + bytesToHex(stringToBytes(playerName2)) + "&msisdn=" + clientVersion + "&icon=" + code + "LOrR";

			network.enqueue(url);
			setSoftKeys(null, cancelCommand);  
			break;
		case 2:
			if (key == 65537)
				return 5;

			if (network.data != null) {
				DataInputStream stream = toDataInput(network.data);  
				network.data = null;  
				result = readServerReply(stream);  
				closeInput((InputStream) stream);

				if (result > 0) {  //登录成功
					accountId = result;
					result = 8;
					break;
				}

				switch (result) {
				case -12:
					return 29;

				case -9:
					showError(labels[20], (Exception) null);
					break;

				case -5:
					showError(labels[12], (Exception) null);
					break;

				case -4:
					showError(labels[11], (Exception) null);
					break;

				case -3:
				case -1:
					showError(labels[23], (Exception) null);
					break;

				default:
					showError(labels[15] + result, (Exception) null);
					break;
				}

				return 5;
			}

			break;  

		case 3:
			clearCommands();
			result = 0;
			break;

		case 4:
			paintLoading(screenGraphics);
		}

		return result;
	}

	final int processWaitState(int state, int key) {
		int result = 0;

		switch (state) {
		case 1:
			needRedraw = true;
			String url = buildPageUrl((byte) 18, accountId) + "&s=" + sessionId;
			network.enqueue(url);
			elapsedMs = System.currentTimeMillis() + 15000L;
			break;

		case 2:
			sleepMillis(200L);

			if (key == 65537)
				return 2;

			if ((network.data != null) && ((System.currentTimeMillis() > elapsedMs) || ((network.data.length >= 1) && (network.data[0] == 18)))) {
				result = 2;
				break;
			}

			break;

		case 4:
			paintLoading(screenGraphics);
		}

		return result;
	}

	public final void showError(String error, Exception e) {
		needRedraw = true;
		String[] arrayOfString = { labels2[0], "Details" };
		String[] arrayC = { error, "stage=" + currentState + " key=" + lastKey + " p=" + accountId + "  ver=" + clientVersion2 + "  region=" + regionIndex + "  server=" + serverIndex + "  Http.lastError=" + Downloader.lastStatus };

		if (e != null) {
			arrayC[1] += e.toString();
			e.printStackTrace();
		}

		if ((MainMidlet.display.getCurrent() instanceof Form))
			MainMidlet.display.setCurrent(this);

		alertScreen = new TextMenu(-1, -1, -1, -1, arrayOfString, null, -1, -1, -1, -1, arrayC);
		alertScreen.itemCount = 1;
	}

	public final void showAlert(String message, Displayable displayable) {
		Alert alert = new Alert("", message, null, AlertType.INFO);
		alert.setTimeout(-2);
		MainMidlet.display.setCurrent(alert, displayable);  //alert  =>  displayable   previous
	}

	private static DataInputStream toDataInput(byte[] data) {
		try {
			ByteArrayInputStream s = new ByteArrayInputStream(data);
			return new DataInputStream(s);
		} catch (Exception e) {}

		return null;
	}

	public static final int readServerReply(DataInputStream data) {
		int isp = 0;
		int status = 0;
		int z;

		try {
			status = data.readInt();  
			if (status == -12) {     
				accountId = data.readInt();
				goldAmount = data.readInt();
				actionType = 1;
				ValidationData.validUrl = data.readUTF();   
				return status;
			}

			if (status < 0) {
				return status;
			}
			z = data.readByte();
			if (z == 0) {
				return -1;
			}

		} catch (Exception e) {
			return -9;
		}

		friendNames = new String[z];
		serverUrls = new String[z];
		for (int i = 0; i < z; i++) {
			int w = 0;
			try {
				serverUrls[i] = data.readUTF(); 
				w = data.readByte();
			} catch (Exception e) {
				serverUrls[i] = "error";
				w = -1;
			}
			friendNames[i] = (i + 1) + labels[17] + " " + labels[18] + w + "%";
		}
		return status;
	}

	public static final int validateFields(String[] values, int mode) {
		int idx = 0;
		int status = -1;

		try {
			playerName = values[(idx++)];
			if ((playerName == null) || (playerName.trim().length() == 0)) {
				status = 0;	
			}
			if (mode == 0) {
				playerName2 = values[(idx++)];
				if ((playerName2 == null) || (playerName2.trim().length() == 0)) {
					status = 3;
				}
			}

			if (mode != 2) {
				password = values[(idx++)];
			}

			if ((mode != 2) && ((password == null) || (password.trim().length() == 0))) { //密码错
				status = 1;
			}

			if ((mode == 0) && (password.trim().length() < 8))
				status = 1;
			if (mode == 0) {
				clientVersion = values[(idx++)];
				clientBuild = values[(idx++)];
				if ((!clientVersion.equals(clientBuild)) || (clientVersion.length() == 0) || (clientBuild.length() == 0)) { //手机号
					status = 2;
				}
			}

			regionIndex = (byte) parseIntSafe(values[(idx++)]);
			debugMode = "true".equals(values[(idx++)]);

			if (mode != 2) {
				hasAccount = "true".equals(values[idx]);
			}
		} catch (Exception e) {}

		return status;
	}

	public final void showChatRoom() {
		if (infoForm == null) {
			Form form  = new Form("聊天室");
			inputField = new TextField(labels2[8], "", 40, 0);
			form.append(inputField);
			infoItem = new StringItem("\n", "");
			inputText = "";
			form.append(infoItem);
			form.addCommand(okCommand);
			form.addCommand(backCommand);
			form.setCommandListener(this);
			infoForm = form;
		}
		refreshChatText();
		currentDisplayable = infoForm;
	}

	public static final void logMessage(String message) {
		if ((Unit.scratch.flags & 0x800) == 0) {
			ScriptCommand.addNotice(message);
		}
		appendChatLine(message);
	}

	public static final void appendChatLine(String line) {
		if ((line == null) || (messages == null)) {
			return;
		}
		for (; messages.size() >= 5; ) {
			messages.removeElementAt(4);
		}
		messages.insertElementAt(line + "\n", 0);
		if (MainMidlet.display.getCurrent() == infoForm) {
			refreshChatText();
		}
	}

	public static final void refreshChatText() {
		if ((messages == null) || (infoItem == null)) {
			return;
		}
		String str = "";
		Enumeration e = messages.elements();
		while (e.hasMoreElements()) {
			str = str + (String)e.nextElement();
		}
		infoItem.setText(str);
	}

	public final int processRegisterState(int state, int key) {
		int result = 0;

		switch (state) {
		case 1:
			loadSettings();
			int formMode;
			if (key == 0)
			{
				formMode = 1;
			} else
			{
				formMode = 0;  //默认创建帐号
			}
			dialogForm = createAccountForm(formMode);      //注册Form
			dialogForm.addCommand(okCommand);
			dialogForm.addCommand(cancelCommand);
			dialogForm.setCommandListener(this);
			currentDisplayable = dialogForm;
			break;
		case 2:
			if (key == 0)
				return result;
			switch (key) {
			case 65536:
				String[] values = readFormValues(dialogForm);
				boolean isFirst = values.length == 8;
				int argC = isFirst ? 0 : 1;
				int mode = validateFields(values, argC); 
				saveSettings();
				switch (mode) {
				case 0:
					showError("帐号不能为空", (Exception) null);
					result = 5;
					break;

				case 1:
					showError("密码长度有误", (Exception) null);
					result = 5;
					break;

				case 2:
					showError("手机号为空或不一致", (Exception) null);
					result = 5;
					break;

				default:
					if (argC == 0)
						result = 9;
					else
						result = 10;
				}

				break;

			case 65537:
				result = 5;
			}

			break;

		case 3:
			dialogForm = null;
			currentDisplayable = this;
		}

		return result;
	}

	private int processGameState(int state, int key) {
		int result = 0;
		long now = System.currentTimeMillis();

		switch (state) {
		case 1:
			cursorX = 2;
			colCount = 0;
			Unit.scratch = new Unit();
			Unit.scratch.pixelX = (screenWidth - 22 - 4 - 8);
			Unit.scratch.pixelY = 40;
			Unit.scratch.hp = 10;
			Unit.scratch.camp = 2;
			Unit.scratch.layer = (short) (gender + (lastAction << 1));
			blinkDeadline = now + 200L;
			elapsedMs = now + 5000L;
			setSoftKeys(okCommand, cancelCommand);
			MainMidlet.display.setCurrent(this);
			needRedraw = true;
			cursorPos2 = screenHeight - 2 - 10;
			confirmShown = false;
			break;

		case 2:
			if (now >= blinkDeadline) {
				if(!confirmShown)
					Unit.scratch.reserved = (byte) (1 - Unit.scratch.reserved);
			}
			if (now >= elapsedMs) {
				if(!confirmShown)
				{
					Unit.scratch.camp += 1;
					if (Unit.scratch.camp > 3)
						Unit.scratch.camp = 0;
					elapsedMs = now + 5000L;
				}
			}

			if (key == 65537)
				if (!confirmShown)
					return 5;
				else{
					confirmShown = false;
					break;
				}

			if (key == 65536) {
				key = 53;
			}

			if (key == 51) {
				Unit.scratch.camp -= 1;
				if (Unit.scratch.camp < 0)
					Unit.scratch.camp = 3;
				break;
			}

			if (key == 49) {
				Unit.scratch.camp+= 1;
				if (Unit.scratch.camp > 3)
					Unit.scratch.camp = 0;
				break;
			}

			switch (key) {
			case 50:
				if(!confirmShown)
					colCount--;

				if (colCount < 0)
					colCount = (cursorX - 1);
				break;
			case 52:
				if(!confirmShown)
				{
					if (colCount == 0) {
						lastAction--;
						if (lastAction < 0)
							lastAction = 3;
						cursorPos2 = screenHeight - 2 - 10;
					}
					else
					{
						gender = 1 - gender;
					}
				}
				break;

			case 53:
				if(!confirmShown){
					confirmShown = true;  //显示确认界面
					break;
				}
				return 11;
			case 54:
				if(!confirmShown){
					if (colCount == 0) {
						lastAction += 1;
						if (lastAction >= 4)
							lastAction = 0;
						cursorPos2 = screenHeight - 2 - 10;
					}
					else
					{
						gender = 1 - gender;
					}
				}
				break;

			case 56:
				if(!confirmShown)
					colCount += 1;
				if (colCount >= cursorX)
					colCount = 0;
				break;
			}

			break;

		case 3:
			Unit.scratch = null;
			clearCommands();
			cursorPos2 = 0;
			confirmShown = false;
			break;

		case 4:
			String genderString = gender == 1 ? labels2[3] : labels2[4];     //gender ：1为女， 0为男
			screenGraphics.setFont(labelFont);
			screenGraphics.setClip(0, 0, screenWidth , screenHeight);
			screenGraphics.setColor(3355443);
			screenGraphics.fillRect(0, 0, screenWidth , screenHeight);  

			//画标签
			screenGraphics.setColor(16777215);
			screenGraphics.drawString(playerName, screenWidth  >> 1, 2, 17);

			if (colCount == 0)
				screenGraphics.setColor(16763904);
			else {
				screenGraphics.setColor(16777215);
			}
			screenGraphics.drawString(raceNames[lastAction], screenWidth  >> 2, 4 + lineHeight, 17);

			if (colCount == 1)
				screenGraphics.setColor(16763904);
			else {
				screenGraphics.setColor(16777215);
			}
			screenGraphics.drawString(genderString, screenWidth  >> 2, 4 + 2 * lineHeight, 17);
			screenGraphics.setColor(16763904);

			if (now >= blinkDeadline) {
				screenGraphics.drawString("<", 6, 4 + colCount * lineHeight + lineHeight, 20);
				screenGraphics.drawString(">", (screenWidth  >> 1) - 6, 4 + colCount * lineHeight + lineHeight, 24);
				blinkDeadline = now + 200L;
				if(!confirmShown)
					cursorPos2--;
			} else {
				screenGraphics.drawString("<", 2, 4 + colCount * lineHeight + lineHeight, 20);
				screenGraphics.drawString(">", (screenWidth  >> 1) - 2, 4 + colCount * lineHeight + lineHeight, 24);
			}

			//画头像按钮
			screenGraphics.setColor(5592405);
			screenGraphics.fillRoundRect(screenWidth  - 44 - 4, 20, 44, 44, 14, 14);

			//画确认框
			if(confirmShown)
			{
				screenGraphics.setColor(5592405);
				screenGraphics.fillRoundRect(0, screenHeight - (labelFont.getHeight() + 4) - (screenHeight >> 2), screenWidth - 1, screenWidth  >> 2, 10, 10);
				screenGraphics.setColor(16777215);
				screenGraphics.drawRoundRect(0, screenHeight - (labelFont.getHeight() + 4) - (screenHeight >> 2), screenWidth - 1, screenWidth >> 2, 10, 10);
				screenGraphics.drawString("确认注册吗?", 2, screenHeight - (labelFont.getHeight() + 4) - (screenHeight >> 2) + 2,20);
				screenGraphics.drawString("确认", 0, screenHeight-labelFont.getHeight(),20);
				screenGraphics.drawString("取消", screenWidth-labelFont.stringWidth("取消"), screenHeight-labelFont.getHeight(),20);
			}

			if (Unit.scratch != null) {
				Unit.scratch.layer = (short)(gender + (lastAction << 1));
				drawEntityFull(Unit.scratch);
			}
		}

		return result;
	}

	private int processServerState(int state, int key) {
		int result = 0;

		switch (state) {
		case 1:
			dialogForm = createServerForm(playerName, friendNames, serverIndex);
			dialogForm.addCommand(okCommand);
			dialogForm.addCommand(cancelCommand);
			dialogForm.setCommandListener(this);
			currentDisplayable = dialogForm;
			break;
		case 2:
			if (key == 0)
				return result;
			switch (key) {
			case 65536:
				serverIndex = (byte) ((ChoiceGroup) dialogForm.get(1)).getSelectedIndex();
				saveSettings();
				return 13;
			case 65537:
				return 5;
			}
			break;
		case 3:
			dialogForm = null;
			friendNames = null;
			currentDisplayable = this;
			System.gc();
		}

		return result;
	}

	public static final Form createServerForm(String accountName, String[] serverList,  int preferServer) {
		Form form = new Form(labels[0]);
		form.append(new StringBuffer().append(labels[5]).append(" ").append(accountName).append("\n").toString());
		ChoiceGroup choiceGroup = new ChoiceGroup(labels[16], 1, serverList, null);
		if ((preferServer >= 0) && (preferServer < serverList.length)) {
			choiceGroup.setSelectedIndex(preferServer, true);
		}

		form.append(choiceGroup);

		return form;
	}

	public final void showMailForm() {
		menuMode = 0;
		if (TextMenu.current != null) {
			TextMenu.current = null;
		}
		if (mailForm == null) {
			nameField = new TextField("收信人(发信消耗1个传送券)", "", 10, 0);
			passwordField = new TextField("内容", "", 30, 0);
			mailForm = new Form("邮件");
			mailForm.append(nameField);
			mailForm.append(passwordField);
			mailForm.addCommand(cmdSend);
			mailForm.addCommand(backCommand);
			mailForm.setCommandListener(this);
		}
		MainMidlet.display.setCurrent(mailForm);
	}

	public static final Form createAccountForm(int mode) {
		Form form;  
		
		switch (mode) {
		case 0:
			form = new Form(labels[1]);//创建账户
			break;
		case 1:
			form = new Form(labels[0]);//登录
			break;
		case 2:
			form = new Form("充值");
			break;
		default:
			form = new Form("未知");
		}
		TextField nameInput = new TextField(labels[5], playerName, 8, 0);
		TextField passwordInput = new TextField(labels[6], password, 10, 65538);
		TextField roleInput = new TextField("角色名", "", 8, 0);
		
		ChoiceGroup regionGroup = new ChoiceGroup(labels[7], 1, homeCities, null);
	
		if (regionIndex >= homeCities.length)
			regionIndex = 0;
		
		regionGroup.setSelectedIndex(regionIndex, true);

		ChoiceGroup debugGroup = new ChoiceGroup(labels[8], 2);
		debugGroup.append(" ", null);
		debugGroup.setSelectedIndex(0, debugMode);
		ChoiceGroup accountGroup = new ChoiceGroup(labels[9], 2);
		accountGroup.append(" ", null);
		accountGroup.setSelectedIndex(0, hasAccount);
		
		form.append(nameInput);
		form.append("\n");
		if(mode == 0){
			form.append(roleInput);
			form.append("\n");
		}
		if(mode != 2)
		{
			form.append(passwordInput);
			form.append("\n");
		}
		if (mode == 0) {
			form.append(new TextField("手机号(取回密码凭证)", clientVersion, 12, 2));
			form.append(new TextField("确认手机号", clientBuild, 12, 2));
		}
		form.append(regionGroup);
		form.append(debugGroup);
		if(mode != 2)
			form.append(accountGroup);
		
		return form;
	}

	public static final String[] readFormValues(Form form) {
		// 接收到string list
		int codeCount = 0;
		int space = form.size();
		for (int i = 0; i < space; i++) {
			if ( (!(form.get(i) instanceof ChoiceGroup)) && (!(form.get(i) instanceof TextField)) ) { 
				continue;
			}
			codeCount++;
		}

		String[] values = new String[codeCount];
		int idx = 0;
		for (int i = 0; i < space; i++) {
			Item item;
			if ((item = form.get(i)) instanceof ChoiceGroup) {
				ChoiceGroup choiceGroup = (ChoiceGroup) item;
				if (choiceGroup.size() == 1)
					values[(idx++)] = (choiceGroup.isSelected(0) + "");
				else
					values[(idx++)] = (choiceGroup.getSelectedIndex() + "");
			}
			else if ((item instanceof TextField)) {
				values[(idx++)] = ((TextField) item).getString();
			}
		}

		return values;
	}

	//渲染
	public final void paint(Graphics g) {
		try {                                                       
			screenGraphics = g;
			directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
			if (needRedraw) {
				needRedraw = false;
				drawHeader();
			}
			g.setFont(labelFont);
			handleEvent(currentState, 4, 0);
		} catch (Exception e) {
			showNotice(currentState + "画图错误:" + e);
		}
	}

	public final void keyPressed(int key){			
		if (cursorPos == 0) {
			lastKey = translateKey(getGameAction(key), key);
			if(TextMenu.current == null){
				cursorPos = ((key == 42) || (key == 35)) ? key << 8 : 0;
				keyTime = System.currentTimeMillis();    //记录时间
			}
		} else {
			lastKey = (cursorPos | key);
			cursorPos = 0;
		}
		keyCode = lastKey;

	}
	//系统在按键释放时回调该方法
	public final void keyReleased(int i) {
		keyCode = 0;
	}

	public final int translateKey(int gameAction, int key) {
		int result = key;

		switch (gameAction) {
		case 1:
			result = 50;
			break;
		case 2:
			result = 52;
			break;
		case 5:
			result = 54;
			break;
		case 6:
			result = 56;
			break;
		case 8:
			result = 53;
			break;
		}
		switch (key) {
		case -6:
			if(softKeyLeft != null )
			{
				commandAction(softKeyLeft,this);
				result = lastKey;
			}
			break;

		case -7:
			if(softKeyRight != null)
			{
				commandAction(softKeyRight,this);
				result = lastKey;
			}
			break;

		case -5:
			result = 53;
			break;
		}

		return result;
	}

	public final void commandAction(Command command, Displayable nextDisplayable) {
		if (command == okCommand)
			lastKey = 65536;
		if (command == cancelCommand)
			lastKey = 65537;
		if (command == menuCommand)
			lastKey = 65538;
		if (command == backCommand)
			lastKey = 65539;
		if (command == cmdSend) {
			lastKey = 9989;
		}
	}
}
