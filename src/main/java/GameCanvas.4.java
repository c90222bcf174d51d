import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

	private static int passTime = 0;//程序停滞的时间

	private static Graphics g;

	public static String labels2[] = {"确认","取消","请稍等","女","男","错误","返回", "选单", "输入", "已经登出" };
	public static final String tRace[] = { "人类" , "亡灵" , "精灵" , "牛头"};
	public static final String tType[] = { "名称：" , "派别：" , "种族：" ,
									"性别：","联盟","部落"};

	private final static Command okCmd = new Command(labels2[0], Command.OK, 1);
	private final static Command canCmd = new Command(labels2[1], Command.CANCEL, 1);

	private static String strName[] = null;
	private static int iCode[] = null;

	private static String listStr2[] = null;
	private static int listInt2[] = null;

	static int mainMenu = 0;
	static Form dialog = null;

	static Form appForm = null;
	static StringItem appItem = null;

	static Vector helpText = new Vector(); //帮助的文字

	static TextField inTF = null; //文字输入区
	static String inStr = "";
	static StringBuffer sb = new StringBuffer();
	static int tempX;
	static int tempY;

	Downloader ld = new Downloader();

	public static int timeStamp;
	public static Vector pendingActions;
	public static long time0;
	public static Hashtable images;
	public static int maxOutId;

	int customUserMenu = 0;

	public static int clickItemId;
	int addCount = 0;

	public static String hlSeasonName[];
	private static String strName1[];
	private static int iCode1[];
	private static byte showList;

	public static short bagZS;
	public static short bagCap;
	int[] useSkill = null;
	int countdown = 0;

	int maxNumA;
	int showNumA;
	public Form ifm = null;
	public TextField rsTF = null;
	public TextField rsPw = null;
	public static String tLoading[];

	public static String hlMyName,hlMyName2,hlMyPw,hlVersion;
	public static boolean autoLogin;
	public static byte serverSelected;
	public static int sid;
	public static int myAccountID;

	public static int hlVPersonID;
	public static int currentItemId;
	public static byte controlByte;//反映系统状态的字节
	public static String[] serverUrls;

	public static short mapID;
	public static byte[][] map;
	public static byte[][] tile;
	public static short focusID;

	public static Hashtable mapImages;
	public static Image[] tiles;
	public static short scrWide;
	public static short scrCenterY; //屏幕默认Y的中线

	private void openShop(int shopId) {
		String url = buildPageUrl((byte) 23, myAccountID);
		url += "&shopID=" + shopId;
		url += "&s=" + sid;
		ld.addCurl(url);
	}

	private void reloadPlayerData() {
		String url = buildPageUrl((byte) 24, myAccountID);
		url += "&s=" + sid;
		ld.addCurl(url);
		Unit.dataLoaded = false;
	}

	private void sendShopData(String data) {
		String url = buildPageUrl((byte) 22, myAccountID);
		url += "&shopID=" + myAccountID + "&pw=" + hlMyPw + "&d=" + data
			+ "&s=" + sid;
		ld.addCurl(url);
	}

	private void submitChatInput() {
		if (inTF != null) {
			inStr = inTF.getString();
			String filtered = filterChat(inStr);
			inTF.setString(filtered);
			// 以这些字符开头的输入不加入聊天内容
			if (filtered.equals(inStr) && (inStr.startsWith(".") || inStr.startsWith("#")
					|| inStr.startsWith("*") || inStr.startsWith("。"))) {
				return;
			}
		}
		if (!"".equals(inStr.trim())) {
			if (sb.length() > 0) {
				sb.append('\n');
			}
			sb.append(inStr);
		}
		time0 = 0L;
	}

	private void loadItemInfo(int itemId) {
		currentItemId = itemId;
		byte[] data;
		// 先读本地缓存，读不到再向服务器请求
		if ((data = readRecord(0xe00000 | mapID << 8 | itemId)) != null) {
			try {
				DataInputStream stream;
				(stream = openStream(data)).read();
				readItemData(stream);
				stream.close();
				return;
			} catch (Exception e) {}
		}
		ld.addCurl(buildPageUrl((byte) 16, myAccountID) + "&e=" + itemId + "&s=" + sid);
	}

	final void showItemMenu(Hashtable list, int mode) {
		Enumeration e1 = list.elements();
		int itemNum = 0;
		//先数一下有多少物品类别是7的

		while (e1.hasMoreElements()) {
			Item ic = (Item) e1.nextElement();
			if (Item.getTypeForLevel(ic.itemId) == 7) {
				itemNum++;
			}
		}
		//数组的第一项留给 "返回"
		int[] cr;
		String[] dis;

		if (itemNum == 0) {
			strName = new String[] {
				"没有用品"
			};

			iCode = new int[] {
				-99
			};

			cr = null;
			dis = null;

		} else {
			strName = new String[itemNum + 1];
			iCode = new int[itemNum + 1];

			cr = new int[itemNum + 1];
			dis = new String[itemNum + 1];

			strName[0] = labels2[6];

			iCode[0] = -99;
			cr[0] = -999999;

			dis[0] = "";

		}

		int i = 1;

		e1 = list.elements();
		while (e1.hasMoreElements()) {
			Item ic = (Item) e1.nextElement();
			if (Item.getTypeForLevel(ic.itemId) == 7) {
				iCode[i] = ic.itemId + 1000;
				strName[i] = ic.name;

				cr[i] = ic.count;
				dis[i] = ic.description;

				i++;
			}
		}
		TextMenu.sm = new TextMenu(2, 2,
								  scrWide - 4, scrCenterY, strName, cr, -1, -1, -1, -1,
								  dis);

		mainMenu = mode;

	}

	final void showCountMenu(int col ,int scr_iCount ,int mode) {
		int[] tCount = new int[] {
			1 , 5 , col
		};
		int I_mutSel = 4;
		if (col - scr_iCount + 1 <= 5) {
			I_mutSel = 3;
			tCount = new int[] {
				1 , col
			};
		}
		strName1 = new String[I_mutSel];
		iCode1 = new int[I_mutSel];

		String[] dis = new String[I_mutSel];

		strName1[0] = "返回";
		iCode1[0] = -99;

		dis[0] = "请选择数量";

		for (int i = 1; i < I_mutSel; i++) {
			strName1[i] = "" + tCount[i - 1];
			iCode1[i] = tCount[i - 1] + 1000;

			dis[i] = dis[0];

		}

		TextMenu.sm = new TextMenu(-1, -1, -1, -1,
								  strName1, null, -1, -1, -1, -1, dis);
		mainMenu = mode;
		setSoftKeys(okCmd , null);
	}

	final void showStorageMenu(){
		showList = -1;
		String dis[] = {
			"已用:" + bagZS
				+"\n容量:"+bagCap ,
				"寄存物品", "提取物品"};
		TextMenu.sm = new TextMenu(-1, -1, -1, -1,
								  new String[] {"返回","寄存物品","提取物品"}, null, -1, -1, -1, -1, dis);
		mainMenu = 29;
		setSoftKeys(okCmd , null);

	}

	final void showBagMenu(Hashtable list, int mode, int cursor) {
		if (!Unit.dataLoaded) {
			strName = new String[] {
				"资料更新中"
			};
			iCode = new int[] {
				-99
			};
			TextMenu.sm = new TextMenu(2, 2,
									  scrWide - 4, scrCenterY, strName, null, -1, -1, -1, -1,
									  null);

			TextMenu.sm.select(cursor);
			mainMenu = mode;
			setSoftKeys(okCmd, canCmd);
			return;
		}

		int itemNum = list.size();

		strName = new String[itemNum + 1];
		iCode = new int[itemNum + 1];

		int[] cr = new int[itemNum + 1];
		String[] dis = new String[itemNum + 1];

		strName[0] = labels2[6];
		iCode[0] = -99;
		cr[0] = -999999;

		dis[0] = "背包容量: " + itemNum
			+ " / " + 30;
		if (mode == 14) {
			Unit gUnit = Unit.findUnit(hlVPersonID);
			if (gUnit == null) {
				dis[0] = "";
			} else {
				dis[0] = gUnit.title + "\n" + gUnit.name;
			}
		}

		int sCount = 0;
		int i = 1;
		Enumeration e1 = list.keys();
		while (e1.hasMoreElements()) {
			Integer keya = (Integer) e1.nextElement();

			Item ic = (Item) list.get(keya);
			byte type_ = Item.getTypeForLevel(ic.itemId);

			iCode[i] = keya.intValue() + 1000;
			strName[i] = ic.name + " (" +
				Item.categoryNames[type_]+")";
			if (Unit.scratch.hasEquipped(ic.itemId, keya.intValue())) {
				strName[i] = "[装]" + strName[i];
			}
			cr[i] = ic.count;
			dis[i] = ic.description;
			if (mode == 12) {
				String temp = "";
				if (type_ != 3 &&
					Unit.scratch.hasEquipped(ic.itemId, keya.intValue()) == false) {
					if (ic.nshopId > 0) {
						temp = "[卖" + "]";
						dis[i] = "卖" + ic.nshopId + "个, 每个价值:" + myFormat(
							ic.value) + "\n" + dis[i];
						sCount++;
					}
				} else {
					dis[i] = "任务品和身上的装备不能卖";
					iCode[i] = 0;
				}
				strName[i] = temp + strName[i];
			}
			if (mode == 14) {
				dis[i] = "每个价值:" + myFormat(ic.value) + "\n" +
						 dis[i];
			}
			i++;
		}
		if (mode == 12) {
			strName[0] = labels2[0];
			iCode[0] = 1 << 16;

			if (sCount > 0) {
				dis[0] = "一共销售" + sCount + "件物品";
			} else {
				dis[0] = "没有物品销售";
			}
		}

		TextMenu.sm = new TextMenu(2, 2,
								  scrWide - 4, scrCenterY, strName, cr, -1, -1, -1, -1,
								  dis);
		TextMenu.sm.select(cursor);
		mainMenu = mode;
		setSoftKeys(okCmd, canCmd);
	}

	final boolean showItemActionMenu(Item it, int mode) {
		String[] subName1 = {
			"返回" ,
				"使用",
				"丢掉1个",
				"丢10个",
				"丢全部",
		};
		int[] subCode1 = {
			-99 , 10802 , 10801 ,
				10800, 10787,
		};
		String[] subName2 = {
			"返回" , "装备/卸载", "丢掉"
		};
		int[] subCode2 = {
			-99 , 10803, 10801
		};
		String[] subName3 = {
			"返回" ,  "丢掉1个",
				"丢10个",
				"丢全部",
		};
		int[] subCode3 = {
			-99 , 10801 , 10800,
				10787,
		};

		if (TextMenu.sm != null) {
			return false;
		}

		if (it == null) {
			return false;
		}

		switch (Item.getTypeForLevel(it.itemId)) {

			case 2:
			case 4:
			case 5:
			case 11:
			case 12:
				listStr2 = subName2;
				listInt2 = subCode2;
				break;

			case 3:
			case 8:
			case 9:
			case 10:
				listStr2 = subName3;
				listInt2 = subCode3;
				break;

			case 6:
			case 7:
				listStr2 = subName1;
				listInt2 = subCode1;
				break;

			default:
				return false;
		}

		String dis[] = new String[1];

		dis[0] = "物品: " + it.name;
		TextMenu.sm = new TextMenu(-1, -1, -1, -1,
								  listStr2, null, -1, -1, -1, -1, dis);
		mainMenu = 7;

		return true;
	}

	final void showSkillMenu() {
		String[] NoSkill = {
			"没有技能"
		};

		int count = 0;

		for (int i = 0; i < 5; i++) {
			if (Unit.skillIds[i] != -1) {
				count++;
			}
		}
		if (count <= 0) {
			TextMenu.sm = new TextMenu(-1, -1, -1, -1,
									  NoSkill, null, -1, -1, -1, -1, null);
			useSkill = new int[] {
				-99
			};
			mainMenu = 11;

			return;
		}

		String[] strName = new String[count + 1];
		String[] dis = new String[count + 1];

		useSkill = new int[count + 1];

		strName[0] = labels2[6];
		dis[0] = "内力:" +
				 Unit.scratch.mp;

		useSkill[0] = -99;

		int i = 1;
		for (int j = 0; j < 5; j++) {
			if (Unit.skillIds[j] != -1) {
				Item item1 = (Item) Item.AllItemData.get(new Integer(
					Unit.skillIds[j]
				));
				if (item1 != null) {
					strName[i] = item1.name;
					dis[i] = item1.description;
					useSkill[i] = item1.itemId;
				}
				i++;
			}
		}

		TextMenu.sm = new TextMenu(-1, -1, -1, -1,
								  strName, null, -1, -1, -1, -1, dis);

		mainMenu = 11;
	}

 // 金额按 金/银/铜 格式化
 final public static String myFormat(int value)
 {
  int golden = value / 10000;
  int silver = (value % 10000) / 100;
  int cooper1 = (value % 10000) % 100;
  return (golden > 0 ? ("金:" + golden) : "") +
		  (golden > 0 || silver > 0 ? ("银:" + silver) : "") +
		  ("铜:" + cooper1);
 }

 final void showPlayerInfo(Unit c) {

		if (c != null) {
			String typeN = "怪人";
			if (c.range == 0) {
				typeN = "无职业";
			}
			if (c.range == 1) {
				typeN = "法师";
			}
			if (c.range == 2) {
				typeN = "牧师";
			}
			if (c.range == 512) {
				typeN = "战士";
			}

			int golden = Unit.energy / 10000;
			int silver = (Unit.energy % 10000) / 100;
			int cooper1 = (Unit.energy % 10000) % 100;

			String specList = c.name + "\n";
			if (c.face != null && c.face.length() != 0) {
				specList += "公会:" + c.face + "\n";
			}
			specList += (c.direction / 2 % 2 == 0 ? tType[4] : tType[5]);

			//调查是否是自己
			if (c.getDirection() == Unit.scratch.getDirection()) {
				specList += " 等级: " + c.rank + "\n";
			} else {
				specList += " 等级: ??? \n";
			}
			specList += tRace[c.direction / 2]
				+ (c.direction % 2 == 0 ? labels2[4] : labels2[3])
				+ typeN + "\n";

			if (c == Unit.scratch && Unit.dataLoaded) {
				specList += golden + "金" + silver + "银" + cooper1 + "铜" +
						 "\n";
			}
			//---------------// 生命值，魔法值
			if (c.getDirection() == Unit.scratch.getDirection()) {
				specList += "生命: " + c.hp +
						"/" + c.maxHp +
						"\n" +
						(c.range == 0x200 ? "怒气:" : "魔法:") +
						c.mp +
						"/" + c.maxMp +
						"\n";
			} else {
				specList += "生命: ???/??? \n" +
						(c.range == 0x200 ? "怒气:" : "魔法:") +
						"???/???\n";
			}
			if (c == Unit.scratch && Unit.dataLoaded) {
				specList += "经验:" + Unit.power +
						"/" +
						Unit.endurance +
						"\n" +
						"荣誉: " +
						c.exp + "\n" +
						"力量:" +
						Unit.muscles + "\n" +
						"敏捷:" +
						Unit.stamina + "\n" +
						"耐力: " +
						Unit.speed + "\n" +
						"智慧:" +
						Unit.magic + "\n";
			}

			String[] subName2 = new String[] {
				labels2[6] , "更新(*8)"};
			TextMenu.sm = new TextMenu(-1, -1, -1, -1,
									  subName2, null, -1, -1, -1, -1, new String[]{specList});
			mainMenu = 5;
			setSoftKeys(okCmd , canCmd);

		}
	}

	final void showChatChannelMenu(int cursor, int Content) {
		String[] ChannelName = new String[] {
			"PK" ,
				"组队" ,
				"战斗动画" ,
				"滚动聊天" ,
				"世界聊天" ,
				"本地聊天" ,
				"公会聊天",
		};
		String[] subName3 = new String[ChannelName.length + 1];
		subName3[0] = labels2[0];

		// 从第8位起每个频道占一位
		int mutSel = (1 << 8);
		for (int i = 0; i < ChannelName.length; i++) {
			subName3[i + 1] = ChannelName[i] +
					((Content & mutSel) == 0 ? ":开" : ":关");
			mutSel <<= 1;
		}

		TextMenu.sm = new TextMenu(-1, -1, -1, -1,
								  subName3, null, -1, -1, -1, -1, null);
		TextMenu.sm.select(cursor);

		mainMenu = 16;
	}

	final ScriptCommand buildAction(Unit unit ,byte tX ,byte tY){
		 ScriptCommand command =null;
		 byte[] rowData = getTriggerData(tX, tY);
		 if(rowData == null)
			 return null;
				switch (rowData[2] & 0xF) {
				 case 2: {
				  short speedOrPF = (short) ((short) ((rowData[2] << 4) & 0xF00) | (rowData[3] & 0xFF));
				  command = new ScriptCommand((byte) 4,
						unit.unitId, (short) rowData[4], (short) rowData[5], speedOrPF);
				  break;
				 }
				 case 4:
					loadItemInfo(rowData[4]);	 //Item ID
				  if (ScriptCommand.commandList == null) {
					customUserMenu = 271;
					break;
				  }
				  showMainList();
					break;
				 default:
					break;
				}

				return command;
}

	private String buildRequestUrl(int type_ ,int index){

		// 没有待发指令时补一个切断动作的指令
		if (ScriptCommand.readyCommands.isEmpty()
			&& Unit.scratch != null && Unit.scratch.bodyItem >= 0) {
			Unit.scratch.bodyItem = -1;
			ScriptCommand comm = new ScriptCommand((byte) 19
				, type_ ,-1);
			ScriptCommand.readyCommands.addElement(comm);
		}

		String flowOfScript = ScriptCommand.flushToBytes(true);

		byte cb = buildFlags();

		String map = "";
		Enumeration eM = mapImages.keys();

		while (eM.hasMoreElements()) {
			Integer count = (Integer) eM.nextElement();
			map += count + ",";
		}

		String request = serverUrls[serverSelected];
		request += "/servlet/h?r=";
		request += "12&p=" + type_ + "&t=" + index
			+ "&mapID=" + mapID + "&lf=" + cb
			+ "&m=" + map;
		if (flowOfScript != null && flowOfScript.length() > 0) {
			request += "&d=" + flowOfScript;
		}
		request += takeChatParam(); //聊天参数
		 return request + "&s=" + sid;
	}

	static final String takeChatParam()
		   {
	   if (sb.length() <= 0)
		 return "";

	   String text = sb.toString();
	   sb.setLength(0);
	   return "&msg=" + bytesToHex(stringToBytes(text));
	   }

	final void sendPeriodicUpdate() {
		 if (!ld.hasPending() && System.currentTimeMillis() >= time0) {
		 String chatMSG = takeChatParam();
		 String url = buildPageUrl((byte) 21, myAccountID);
		 url += chatMSG + "&t=" + timeStamp;
		 url += "&s=" + sid;
		 ld.addCurl(url);

		 time0 = System.currentTimeMillis() + 3000L; //3秒后才再呼叫

	   }
	}

 final void sendStatusUpdate(boolean forceFull) {
   String url = buildPageUrl((byte) 13,
							 myAccountID);
   url += "&mapID=" + mapID +
		   "&t=" + timeStamp;

   String flowOfScript;

   if (forceFull)
   {
	flowOfScript = ScriptCommand.flushToBytes(true);
	ScriptCommand.savedBytes =
		new byte[0];
   } else {
	flowOfScript =
		bytesToHex(ScriptCommand.serialize(
		 pendingActions.
				elements(), true));

	   pendingActions.removeAllElements();
	 }

	 if (flowOfScript != null && flowOfScript.length() > 0) {
	   url += "&d=" + flowOfScript;
	 }

	 //---------------加入聊天内容
	 url += takeChatParam();
	 byte cb = buildFlags();

	 String mList = "";
	 Enumeration eM = mapImages.keys();
	 while (eM.hasMoreElements()) {
	   Integer count = (Integer) eM.nextElement();
	   mList += count + ",";
	 }

	 url += "&lf=" + cb +
		 "&m=" + mList +
		 "&s=" + sid;
	ld.addCurl(url);
  }

 /*
 * 依图片和地图资料是否为空给出控制字节
 */
  public final byte buildFlags() {
   byte flags = controlByte;
   if (Unit.scratch != null) {
	 flags &= ~(byte) (Unit.scratch.flags >> 8);
   }

   byte cb = (byte) ((byte) (flags
			| (tiles == null ? 12 : 0))
		   | (map == null ? 1 : 0));
   if (focusID != mapID
	   || tile == null) {
	 cb |= 2;
   }
   return cb;
 }

 final int handleAction2(int sendtype ,int index){
	 switch(sendtype){
		 case 1:
			if (!ld.hasPending()) {
				sendStatusUpdate(true);
			}
			ScriptCommand.clearAll();
			Unit.clearAll();
			passTime = 0;
			break;
		case 2:
			if (!ld.hasPending()) {
				sendStatusUpdate(true);
			}
			if (ld.data == null) {
				sleepMillis(300L);
				break;
			}
			if (ld.data[0] == 19) {
				showError(labels2[9], (Exception) null);
				ld.data = null;
				return 5;
			}

			try {
				int rld = readResponse();
				if (rld != 0) {
					return rld;
				}

				if (ScriptCommand.commandIndex < 0 || ScriptCommand.commandList == null) {
					return 15;
				}
				return 271;
			} catch (Exception e) {
				ld.data = null;
				break;
			}

		case 3:
			if (!Unit.flagged && Unit.selectedIndex > 0) {
				ScriptCommand.addNotice(
					"你有" + Unit.selectedIndex +
					"封邮件,请注意查收!");
				Unit.flagged = true;
			}
			break;

		case 4:
			paintLoading(g);
			break;

		default:
			break;
	 }
	return 0;
  }
}
