/*
 * Runs the game's screen state machine: walking on the map, dialog pages, turn-based battles,
 * shops and item menus, and a byte-coded event script. One integer state decides what render,
 * handleKey and onTick do. The state field is assigned only in setState, which also zeroes the
 * frame counter and cursor and resets the fields the new state reads. A battle starts from
 * startBattle or a script and cycles from the menu, to a hero or spell animation, to an enemy
 * animation, then ends in rewards, level-up or death. A script runs from startBranch: instant
 * opcodes chain straight into the next line, while moves, waits, loading, dialogs and battles park
 * in a state whose tick, repaint or key handler later calls nextScriptStep. The layout assumes a
 * 176 by 204 pixel area.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {

	/**
	 * Picks the behaviour of render, handleKey and onTick: 0 map, 4 scene dialog, 5 battle menu, 6
	 * spell menu, 7 hero attack, 8 enemy attack, 9 death, 10 spell attack, 11 rewards, 12
	 * level-up, 13 and 3 status, 15 and 16 shop lists, 17 and 18 item menus, 19 shop dialog, 21
	 * script move, 22 map loading, 23 script wait, 24 message box.
	 */
	public int state;
	public GameCore game;
	public PlayerState player;

	public boolean scriptRunning = false;
	private int spellIndex = 0;//法术菜单的当前选择项

	/**
	 * Counts onTick calls since the last setState. Every animation timing in onTick and render
	 * compares against it.
	 */
	private int frame;
	/**
	 * Two characters per battle-menu label. drawMenuRow slices at i*2, so the label order must
	 * match cursor values 0 to 3 in handleBattleMenuKey.
	 */
	private String menuLabels = "攻击法术物品状态";
	/**
	 * Four characters per spell name. It is sliced at slot*4 both in the spell panel and by script
	 * opcode 21.
	 */
	private String spellNames = "猫之乱抓虎之猛扑熊之掌击狮之狂噬";
	/**
	 * One selection index shared by the battle menu, item lists and shop lists. setState zeroes
	 * it, so each menu opens on its first entry.
	 */
	private int cursor;

	/**
	 * Zero means no hit has landed yet in the current animation. applyDamage runs only while it is
	 * zero, so each animation deals one hit. drawBattleSprites skips shake, ring and number until
	 * it is non-zero.
	 */
	private int damage; 

	/**
	 * 战斗时特效圆圈的大小
	 */
	private int effectSize = 0;
	private Image enemyImage; //敌人的战斗图片
	private Image heroImage; //主角的战斗图片
	/**
	 * 0 or 1. It is added to the enemy image index and multiplied by 4 px for a diagonal step
	 * toward the hero.
	 */
	private int enemyLunge; //敌人冲刺
	private int enemyX = 102; //敌人图片的X坐标
	private int enemyY = 43; //敌人图片的Y坐标
	private int heroX = 53; //主角图片的X坐标
	private int heroY = 78; //主角图片的Y坐标
	/**
	 * 0 or 1. It selects resource 8 or 9 for the hero and moves the hero 4 px up and right.
	 */
	private int heroLunge; //主角冲刺
	/**
	 * 0 or 1. It selects the two-character category in equipTypes and the block of six names in
	 * equipNames, as item = equipPage*6 + row.
	 */
	private int equipPage = 0; //装备页号
	private String equipTypes = "武器盔甲";//装备种类
	//装备名称, 每个5字
	public static final String equipNames = "\u5c0f\u68cd\u5b50  \u5927\u9c7c\u9aa8\u5934 \u72fc\u7259   \u864e\u722a   \u7687\u5bb6\u624b\u6756 \u5982\u610f\u68d2  \u6811\u76ae   \u5783\u573e\u6876\u76d6 \u864e\u76ae\u88d9  \u718a\u76ae   \u7687\u5bb6\u793c\u670d \u5408\u91d1\u76d4\u7532 \u94dc\u5251   \u5927\u5200   \u7edd\u4e16\u597d\u5251 \u4e03\u661f\u5251  \u6d41\u661f\u5251  \u5c0f\u674e\u98de\u5200 \u65a9\u9f99\u5251  \u4f0f\u9b54\u5251  \u5c60\u9f99\u5200  \u786c\u76ae\u7532  \u94c1\u7532   \u9752\u94dc\u7532  \u53e4\u94dc\u7532  \u7384\u94c1\u7532  \u4e4c\u91d1\u7532  \u4e7e\u5764\u7532  \u9752\u9f99\u7532  \u65a9\u9f99\u7532  ";
	/**
	 * Six characters per item, sliced at cursor*6, so the entries must line up with the six item
	 * slots.
	 */
	private String itemDescriptions = "补充40体力补充90体力补充全部体力补充30法力补充80法力补充全部法力";
	/**
	 * The same number also decides what the soft keys do in handleShopDialogKey, so the text in
	 * drawShopDialog and the transitions there have to stay matched.
	 */
	public int shopMessage = 0;//商店对话编号
	/**
	 * Assigned from outside this class. setState(10) reads its height, so it must be loaded before
	 * a spell is cast.
	 */
	public Image spellImage; //法术图片
	/**
	 * 法术图片的坐标
	 */
	private int spellX, spellY;
	public int enemyMaxHp; //敌人最大HP(用于画血槽)
	public int enemyHp; //敌人HP
	public int enemyAttack; //敌人攻击力
	public int enemyDefense; //敌人防御力
	/**
	 * Created fresh by each battle start and dropped by setState(0). States 5 to 8 and 10 draw
	 * through it.
	 */
	private BattleView battleView; //战斗画面
	
	/**
	 * 当前对话页
	 */
	private int dialogPage;
	private int  textOffset;//当前显示文字在全部文字中的起始位置
	private int  shownChars;//本次显示的字数
	private int pageOffset;//当前页已显示的字数
	private int pageCount;//对话页数
	//每页两个字节: 字数, 说话人编号
	private byte[] pageTable;
	//场景中所有字符总和
	private String dialogText="";
	private int scriptStart;//脚本起始位置
	private int scriptEnd;//脚本终止位置
	private int scriptPos;//脚本当前位置

	/**
	 * Set by script opcode 13 when its test passes and consumed by opcode 14 to skip the else
	 * line. startBranch clears it, and a failed test leaves it unchanged.
	 */
	private boolean conditionMet=false;
	/**
	 * The frame value that state 23 must pass before the script resumes. It is cleared when the
	 * wait ends.
	 */
	private int waitFrames=0;
	/**
	 * 脚本移动的方向
	 */
	private int moveAction;
	/**
	 * 脚本移动的剩余次数
	 */
	private int moveCount;
	/**
	 * With 0 the hero walks by moveAction and the camera follows. Any other value calls moveNpc
	 * instead.
	 */
	private int moveMode;
	//提示框文字
	private String message;

	/**
	 * The PlayerState shares this GameCore. Every battle, shop and script step reads and writes
	 * it.
	 */
	public BattleScreen(GameCore g) {
		game=g;
		player = new PlayerState(game);
	}

	/**
	 * 状态切换
	 */
    public final void setState(int s) {
        state = s;
        frame = 0;
        cursor = 0;
        
        // Each case resets only what its own animation or menu reads. States not listed keep their
        // fields as they were.
        switch (state) {
    	case 0:
    		//如果战斗结束重置战斗动画
    		enemyImage=null;
    		// Without battleView, the battle states cannot be drawn again until startBattle or
    		// startCustomBattle builds a new one.
    		battleView=null;
        	break;
        	//对话
        case 4:
    		// Restarts paging at the first page and character. pageTable and pageCount come from
    		// loadText, which startScene calls after this.
    		dialogPage=0;
    		textOffset=0;
    		shownChars=0;
        	pageOffset = 0;
        	break;
        //战斗
        case 5:
        case 7:
        case 8:
        	// Zeroing damage re-arms applyDamage for the new animation. Lunges and ring size start
        	// from rest.
        	heroLunge = 0;
        	enemyLunge = 0;
        	damage = 0;
        	effectSize=0;
        	break;
        case 6:
        	spellIndex = 0;
            break;
        case 10:
        	heroLunge = 0;
        	enemyLunge = 0;
        	damage = 0;
        	effectSize=0;
        	// The spell image starts at the hero sprite's right edge and its own height above the
        	// hero's top. heroImage is whatever drawBattleSprites or drawCharacter stored last, so
        	// it must be non-null by now.
        	spellX=heroX+heroImage.getWidth();
        	spellY=heroY-spellImage.getHeight();
        	break;
        	
        case 11:
        	// Rewards are granted here, once, on entry. onTick in state 11 only waits and checks
        	// for a level-up.
        	Sound.stopAll();
        	player.grantRewards();
        	break;
        case 12:
        	break;
        case 15:
        	equipPage=0;
        	break;	
        default:
            break;
        }
    }

    /**
     * Some states progress here rather than in onTick: state 22 advances map loading once per
     * repaint, and state 24 closes the message box from frame 4 on.
     */
    public final void render(Graphics g) {
        switch (state) {
        case 0:
        case 21:
        case 23:
            game.map.drawMap(g);
            break;

        case 4:
            game.map.drawMap(g);
            drawTextBox(g);
            break;
        case 3:
        case 13:
        	player.drawStatus(g);
            break;
        case 5:
        case 6:
        	battleView.drawBattle(g);
            drawBattleSprites(g);
            drawMenuRow(g);
        	break;
        case 7:
        case 8:
        	battleView.drawBattle(g);
            drawBattleSprites(g);
        	break;

        //死亡
        case 9:
            // Death screen. The right label matches key 21, which handleKey sends to
            // game.screenState 1.
            GameCore.drawPanel(g, 0, 0, 176, 204);
            
            g.setColor(0);
            g.drawString("完了完了...",88,64,Graphics.TOP | Graphics.HCENTER);
            g.drawString("死翘翘了~！",88,102, Graphics.TOP | Graphics.HCENTER);
            
            game.drawRightLabel(g, "返回菜单", 0);
            break;
        //法术攻击动画
        case 10:
        	battleView.drawBattle(g);

            drawBattleSprites(g);
            // Spell copies show on frames 5 to 10. This covers the flight in onTick (frames 5 to
            // 8) and the first impact frames.
            if(frame>4&&frame<11)
            {
        	    drawSpellImages(g);
            }
          break;
        //战斗胜利奖励 / 升级
       case 11:
       case 12:
        	drawResultPanel(g);
        	break;

        case 22:
            game.fillScreen(g,0xFFF9F4);
            // One load step runs per repaint. When progress equals the total, the camera recentres
            // on the hero and the script moves past the opcode 3 line that started the load.
            game.map.loadStep();
            g.setColor(0);
            g.drawString("场景读取中",88,102,Graphics.TOP | Graphics.HCENTER);
            drawBar(g,68,129,40,game.map.loadTotal,game.map.loadProgress,0xFFF9F4,0);
            if(game.map.loadProgress==game.map.loadTotal)
            {
        	    centerCamera();
              nextScriptStep();
           }    
           break;
        //购买
        case 15:
        case 16:
        	drawEquipList(g);
        	break;
        //道具
        case 17:
        case 18:
        	drawItemList(g);
        	break;
         case 19:
        	game.map.drawMap(g);
        	drawShopDialog(g);
        	break;
         //提示框
         case 24:
            // The box is drawn for frames 0 to 3. It then closes by itself with no key: the script
            // continues if one is running, otherwise play returns to the map.
            if(frame<4)
            {
          	game.map.drawMap(g);
          	drawDialogText(g);
            }
            else
            {
          	if(scriptRunning)
            {
          	nextScriptStep();
            }
          	else
            {
          	setState(0);
            }
        	
            }
            break;
         }
     }

    /**
     * Only the states listed here react to keys, so animations, rewards, loading, waits and script
     * moves ignore input. Wherever labels are drawn, key 22 goes with the left label and key 21
     * with the right one.
     */
    public final void handleKey(int key) {
    	switch (state) {
    	case 0:
    		handleMapKey(key);
    		break;
    	case 17:
    	case 18:
            handleItemMenuKey(key);
            break;
        case 3:
            if(key==21)
            {
          	  game.screenState=20;
            }
            break;
        case 13:
            if(key==21)
            {
          	  // The status screen opened from the battle menu (state 13) returns to the battle
          	  // menu. State 3 leaves through game.screenState instead.
          	  setState(5);
            }
            break;
        case 9:
            if(key==21)
            {
          	  game.screenState=1;
            }
            break;    
        case 5:
        	handleBattleMenuKey(key);
            break;
        case 6:
        	handleSpellKey(key);
            break;
              //购买装备
        case 15:
        	handleEquipKey(key);
          break;
              //购买药品
        case 16:
        	handleBuyKey(key);
          break;
        case 19:
        	handleShopDialogKey(key);
          break;
        case 4:
          handleScrollKey(key);
          break;
        }    
    }
    
    /**
     * 地图上行走的按键
     */
    private void handleMapKey(int key) {
    	// Keys 49, 51, 55 and 57 equal the MIDP key codes of keypad 1, 3, 7 and 9, so walking uses
    	// those four keys. Each step recentres the camera.
    	switch (key) {
	  case 22:
	        game.screenState=20;
	        break;
        case 49:
        	player.moveLeft();
        	centerCamera();
            break;
        case 51:
        	player.moveUp();
        	centerCamera();
            break;
        case 55:
        	player.moveDown();
        	centerCamera();
            break;
        case 57:
       	   player.moveRight();
        	centerCamera();
       	 break;
        default:
            break;

        }
    }
  //商店对话的按键

    private void handleShopDialogKey(int key) {
   	 
    		// Each message number has its own pair of key outcomes. A key that no branch lists
    		// leaves the dialog unchanged.
    		switch (shopMessage)
    		{
    	 	    // Item shop greeting: left opens the item list (16) and right leaves to the map.
    	 	    case 3:
    				if(key==22)
    				{
    				 setState(16); 
    				}
    				if(key==21)
    				{ 
    				 setState(0);
    				}
    		     break;
    	 	    case 4:
    	 	    case 6:
    				if(key==21)
    				{ 
    				 setState(0);
    				}
        		 break;
    		//武器
    	      case 5:
    			// Weapon shop greeting: left opens the equipment list (15).
    			if(key==22)
    			{
    			 setState(15); 
    			}
    			if(key==21)
    			{ 
    			 setState(0);
    			}
    		         break;
    	      // Shown after an item purchase attempt. Left reopens the item list, and right shows
    	      // farewell 4, which then needs key 21 to leave.
    	      case 7:
    	      case 8:
    			if(key==22)
    			{
    			 setState(16);
    			}
    			if(key==21)
    			{ 
    			 shopMessage=4;
    			 setState(19);
    			}
    			break;
    	      // Shown after an equipment attempt. These work like 7 and 8 but lead to the
    	      // equipment list and to farewell 6.
    	      case 9:
    	      case 10:
    	      case 11:
    			if(key==22)
    			{
    			 setState(15);
    			}
    			if(key==21)
    			{ 
    			 shopMessage=6;
    			 setState(19);
    			}
    			break;
    		   // This message leaves by changing game.screenState only, so this object's own state
    		   // stays 19.
    		   case 12:
      		     if(key==22)
      		     {
      			 game.screenState=1;
      		     }
      		     if(key==21)
      		     {
        		  game.screenState=20;
      		     }
    		     break;
    	      //存档
    	      case 13:
      		     if(key==22)
      		     {
      			 // The record is written before the screen switches, so a cancel via key 21
      			 // changes nothing.
      			 player.save();
      			 game.screenState=20;
      		     }
      		     if(key==21)
      		     {
        		  game.screenState=20;
      		     }
    		     break;
    	}  
    }
    
    /**
     * 处理选择战斗菜单
     */
    private void handleBattleMenuKey(int key) {
        // Keys 1, 2, 50 and 52 move back and keys 5, 6, 54 and 56 move forward across the four
        // entries. Keys 20, 22 and 53 confirm.
        switch (key) {
        case 1:
        case 2:
        case 50:
        case 52:
             cursor = GameCore.prevIndex(cursor, 4, true);
             //没有法术时不能选它
             if(player.spellCount==0&&cursor==1)
            {
             // A second step in the same direction jumps over the spell entry, which drawMenuRow
             // leaves blank when no spell is known.
             cursor = GameCore.prevIndex(cursor, 4, true);
            }
            break;
        case 5:
        case 6:
        case 54:
        case 56:
             cursor=GameCore.nextIndex(cursor, 4, true);
             //没有法术时不能选它
             if(player.spellCount==0&&cursor==1)
            {
            	cursor=GameCore.nextIndex(cursor, 4, true);
             }
            break;
        case 20:
        case 22:
        case 53:
            switch (cursor) {
            //进入战斗
            case 0:
           	 setState(7);
                break;
            //魔法
            case 1: 
            	if(player.spellCount!=0)
            	{
                setState(6);
            	}
                break;
            //物品
            case 2:
            	setState(17);
              break;
            //状态
            case 3: 
                setState(13);
                break;
            }
            break;
        }
    }

    /**
     * 处理法术界面
     */
    private void handleSpellKey(int key) {
        // Both key groups of each direction do the same thing, so up and left, or down and right,
        // can be used interchangeably in the spell list.
        switch (key) {
        case 1:
        case 50:
            spellIndex=GameCore.prevIndex(spellIndex, player.spellCount, true);
            break;
        case 2:
        case 52:
            spellIndex=GameCore.prevIndex(spellIndex, player.spellCount, true);
            break;
        case 5:
        case 54:
            spellIndex=GameCore.nextIndex(spellIndex, player.spellCount, true);
            break;            
        case 6:
        case 56:
            spellIndex=GameCore.nextIndex(spellIndex, player.spellCount, true);
            break;
        case 20:
        case 22:
        case 53:
            //法力不够 不能用
            if(player.mp<player.spellCosts[spellIndex])
            {
            	break;
            }
              // Cost and use count change before the animation starts. The damage itself lands
              // later, at frame 11 of state 10, and uses spellIndex, which setState(10) leaves
              // untouched.
              player.mp-=player.spellCosts[spellIndex];
              player.spellUses[spellIndex]++;
              setState(10);
            break;
        case 21:
            setState(5);
            break;
        }
    }



    /**
     * player.targetId 1 and 2 open the item and weapon shop greetings, 3 and 4 call player.warp
     * with fixed arguments, and any other id does nothing. startBattle and startScene reuse the
     * same field.
     */
    public final void enterTarget() {
        switch (player.targetId)
        {
        //商店
        	case 1:
         	    shopMessage=3;
			    setState(19);
         break;
        	case 2:
         	    shopMessage=5;
			    setState(19);
        break;
        case 3:
        	player.warp(1,56,56);
        	break;
        case 4:
        	player.warp(0,12,12);
        	break;
        
        }
    }
    /**
     * frame is incremented before the switch, so the first tick after setState sees frame 1.
     */
    public final void onTick() {
        frame++;
        switch (state) {
        case 21:
  		  // Each tick spends one step of moveCount. When none are left, the script moves on during
  		  // this tick without a further move.
  		  if (moveCount>0) 
      	  {
            moveCount--;
      	  }
  		  else
            {
            	// 移动完了, 下一句不再多走一步
            	nextScriptStep();
            	break;
            }
  		 if (moveMode==0)
  		 {
          	switch (moveAction)
          	{
          	case 0:
          	  player.moveLeft();
          	  break;
          	case 1:
        	  player.moveRight();
            break;
          	case 2:
          	  player.moveDown();
          	  break;
          	case 3:
            	player.moveUp();
            	break;
          	}
      		
          	centerCamera();
  		 }
  		 else
  		 {
      	player.moveNpc();
  		 }
        break;
        // Hero attack timeline: lunge on frames 2 and 3, the hit on frame 4, ring sizes 2, 4 and 8
        // px on frames 7, 8 and 10, a 48 px ring on frame 11, and the outcome on frame 12.
        case 7:
            //冲刺
            if (frame<4) {
                if (frame>1) {
                    heroLunge = 1;
                }
            }
            else {
                heroLunge = 0;
            }
            if (frame==4) {
                applyDamage();
            }
            //发光
            if (frame==7) {
                effectSize = 2;
            }
            if (frame==8) {
                effectSize = 4;
            }
            if (frame==10) {
                effectSize = 8;
            }
            if (frame==11) {
                effectSize = 48;
                
            }
            //结束后判断敌人是否被打倒
            if (frame>11) {
            	
              // A defeated enemy leads to rewards (11). Otherwise the enemy takes its turn (8).
              if(enemyHp<=0)
              {
              setState(11);	
              }  
              else
              {setState(8);
              }
            }
            break;
        //敌方攻击
        
        case 8:
            //冲刺
            if (frame<4) {
                if (frame>1) {
                    enemyLunge = 1;
                }
            }
            else {
                enemyLunge = 0;
            }
            // Same timeline as the hero's attack, but the hit lands on the player. If it is
            // lethal, applyDamage switches to state 9, and because setState zeroes frame, the
            // later checks in this case match nothing this tick.
            if (frame==4) {
                applyDamage();
            }
            //发光
            if (frame==7) {
                effectSize = 2;
            }
            if (frame==8) {
                effectSize = 4;
            }
            if (frame==10) {
                effectSize = 8;
            }
            if (frame==11) {
                effectSize = 48;
                
            }
            if (frame>11) {          	  
            	  // The battle menu returns, so each round is one player action followed by one
            	  // enemy attack.
            	  setState(5);
            }
            break;
        // Spell timeline: the hero lunges from frame 4 on, and on each of frames 5 to 8 the image
        // moves 5 px right and 5 px up (20 px each way in total). Ring sizes are set on frames 9,
        // 11, 13 and 14, the damage lands on 11, and the outcome comes on frame 15. The ring is
        // drawn only once damage is non-zero.
        case 10:   
           if(frame>3)
       {
       heroLunge=1;
       }
           if(frame>4&&frame<9)
           {
        	   spellX=spellX+5;
        	   spellY=spellY-5;
         	 }
           else if(frame>=9&&frame<15)
           {
          if(frame==9)
         {
          effectSize = 2;
         }
          if(frame==11)
         {
          effectSize = 4;
          applyDamage();
         }
         if(frame==13)
         {  
          effectSize = 8;
         }
         if(frame==14)
         {
          effectSize = 48;
         }
          }
            else if(frame>=15)
            { 
        	  if(enemyHp<=0)
            {
            setState(11);	
            }
            else
            {setState(8);
            }
          }
            break;
        case 11:
        	// The reward panel holds for 10 ticks. After that, either the level-up panel opens
        	// (12), and it resumes the player when it ends, or play returns to the map and resumes
        	// here.
        	if(frame>10)
        	{
        		if(player.checkLevelUp())
        		{
        			setState(12);
        			break;
        		}
        		setState(0);
        		player.resume();
        	}
        	break;
        case 12:
        	if(frame>20)
        	{
        		setState(0);
        		player.resume();
        	}
        	break;
        case 23:
        	// frame goes up a second time in this state, so it rises by 2 per tick. With
        	// waitFrames 10 the wait ends on the sixth tick, when frame reaches 12.
        	frame++;
  		  if (frame>waitFrames) 
  		  {
            waitFrames=0;
            // Clears the pose 4 set by opcode 11, so the special hero image lasts only as long as
            // the wait.
            player.heroFrame=0;
            nextScriptStep();
  		  }  
            break;
        default:
            break;
        }
    }
    /**
     * State 17 is entered from the battle menu and goes back to it. State 18 leaves through
     * game.screenState. Using an item stays in this menu, so no enemy turn follows.
     */
    private void handleItemMenuKey(int key) {
        switch (key) {
              case 1:
              case 50:
            	  cursor = GameCore.prevIndex(cursor, 6, true);
            	  break;
            case 6:
            case 56:
            	cursor = GameCore.nextIndex(cursor, 6, true);
            	break;
            case 20:
            case 22:
            case 53:
        		  if(cursor!=6)
        		  {
            		  player.useItem(cursor);
            	  }
            	  else
            	  {
            		if(state== 18)
            		{
            		  player.useItem(cursor);
            		}
            	  }
            	break;
            case 21:
        		 if(state==18)
        		  {
              	   game.screenState=20;
        		  }
        		 if(state==17)
        		  {
        			 setState(5);
        		  }
 		break;
        }
    }

    /**
     * A purchase needs gold at least equal to the price. Example: with gold 50 and price 30, gold
     * drops to 20, the count rises by one and message 7 shows. With gold 20, message 8 shows and
     * nothing changes.
     */
    private void handleBuyKey(int key) {
        switch (key) {   

              case 1:
              case 50:
            	  cursor = GameCore.prevIndex(cursor, 6, true);
            	  break;
            case 6:
            case 56:
            	cursor = GameCore.nextIndex(cursor, 6, true);
            	break;
       
        //金够 
       case 20: 
       case 22:	
       case 53:
		  if(player.gold>=player.itemPrices[cursor])
		  {
	        player.gold-=player.itemPrices[cursor];
	        player.itemCounts[cursor]=player.itemCounts[cursor]+1;
	        shopMessage=7;
		  }
		  else
		  {
            shopMessage=8;
          }
		  setState(19);
         break;
         case 21:
	        shopMessage=4;
			setState(19);
	     break;
        }
    }
    
    /**
     * Rows run from 0 to storyProgress/3, so storyProgress 7 allows rows 0 to 2. Row 5 is offered
     * only in scene 24. A move that would land on a blocked row is ignored and the cursor stays
     * put.
     */
    private void handleEquipKey(int key) {
        switch (key) {
          case 1:
          case 50:
        	  int prev=GameCore.prevIndex(cursor, 6, false);
        	  if(prev>player.storyProgress/3)
        	  {
        		  break;
        	  }
        	  //第24场景以外不能买第6件装备
        	  if(BattleView.sceneId!=24)
        	  {
        		if(prev==5)
        		{
        			break;
        		}
        	  }
        	  cursor = prev;
        	  break;
          //切换装备种类
          case 2:
          case 52:
        	  // Changing page keeps the cursor row. Both pages use the same row limits, so the row
        	  // stays valid.
        	  equipPage = GameCore.prevIndex(equipPage, 2, true);

        	  break;
          case 5:
          case 54:
        	  equipPage = GameCore.nextIndex(equipPage, 2, true);
        	  break;
          case 6:
          case 56:
        	  int next=GameCore.nextIndex(cursor, 6, false);
        	  if(next>player.storyProgress/3)
        	  {
        		  break;
        	  }
        	  if(BattleView.sceneId!=24)
        	  {
        		if(next==5)
        		{
        			break;
        		}
        	  }
              cursor = next;
              break;
          //购买一个
          case 20:
          case 22:	
          case 53:
        	  //越界
        	  if(cursor>player.storyProgress/3)
        	  {
        		  break;
        	  }
        	  if(BattleView.sceneId!=24)
        	  {
        		if(cursor==5)
        		{
        			break;
        		}
        	  }
        	// Confirming checks the same limits again before any gold changes. Row 5 costs five
        	// times the base price and other rows twice: with equipPrices[item] at 40, row 2 costs
        	// 80 and row 5 costs 200. Gold is taken only if player.equip accepts the item; a
        	// refusal shows message 9 at no cost.
        	int item=equipPage*6+cursor;
        	if(cursor==5)
        	{
    		  if(player.gold>=player.equipPrices[item]*5)
    		  {
	    		 if(player.equip(item))
	    		 {	 
	    			  player.gold=player.gold-player.equipPrices[item]*5;
	        	    	 
	        	    	          shopMessage=11;
	    		 }
	    		 else
	    		 {
	        	      shopMessage=9;
	    		 }
	    		 setState(19);
   		  	  }
        	  //弹窗
    		 else
    		 {
     		    shopMessage=10;
     		    setState(19);
     		 }
        	}
        	else
        	{
    		  if(player.gold>=player.equipPrices[item]*2)
    		  {
	    		 if(player.equip(item))
	    		 {	 
	    			  player.gold=player.gold-player.equipPrices[item]*2;
	        	    	 
	        	    	          shopMessage=11;
	    		 }
	    		 else
	    		 {
	        	      shopMessage=9;
	    		 }
	    		 setState(19);
 		  	  }
     	  //弹窗
    		 else
    		 {
    		    shopMessage=10;
    		    setState(19);
    		 }
        	}
    	  break;
//返回
         case 21:
	        shopMessage=6;
			setState(19);
	     break;
        }
    }

    /**
     * 画主角(0)或NPC(其他)
     */
    public final void drawCharacter(Graphics g, int who) {
        // Pose 4 comes from script opcode 11. It draws image 9 whole and also stores that image in
        // heroImage. Every other pose picks a 16 by 26 px cell from a directional strip.
        int x;
        int y;
        int pose;
        int direction;
        Image left;
        Image down;
        Image up;
        Image right;
        if (who == 0) {
            x = player.screenX(player.tileX, player.tileY) - game.map.cameraX;
            y = PlayerState.screenY(player.tileX, player.tileY) - game.map.cameraY;
            pose = player.heroFrame;
            direction = player.heroDirection;
            if (pose == 4) {
                heroImage = game.resources.getImage(9);
                g.drawImage(heroImage, x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            left = game.heroLeft;
            down = game.heroDown;
            up = game.heroUp;
            right = game.heroRight;
        } else {
            x = player.screenX(player.npcX, player.npcY) - game.map.cameraX;
            y = PlayerState.screenY(player.npcX, player.npcY) - game.map.cameraY;
            pose = player.npcFrame;
            direction = player.npcDirection;
            left = game.npcLeft;
            down = game.npcDown;
            up = game.npcUp;
            right = game.npcRight;
        }
        // Poses 0 and 2 map to column 0, pose 1 to column 1 and pose 3 to column 2, so the cycle
        // 0, 1, 2, 3 shows columns 0, 1, 0, 2.
        switch (pose) {
        case 0:
        case 2:
            pose = 0;
            break;
        case 3:
            pose = 2;
            break;
        default:
            break;
        }
        switch (direction) {
        case 0:
            GameCore.drawRegion(g, left, x, y, 16 * pose, 0, 16, 26);
            break;
        case 1:
            // Right and up strips are read mirrored (2 - pose), so pose 3 facing right uses column
            // 0.
            GameCore.drawRegion(g, right, x, y, 16 * (2 - pose), 0, 16, 26);
            break;
        case 2:
            GameCore.drawRegion(g, down, x, y, 16 * pose, 0, 16, 26);
            break;
        case 3:
            GameCore.drawRegion(g, up, x, y, 16 * (2 - pose), 0, 16, 26);
            break;
        default:
            break;
        }
    }

    /**
     * 移动摄影机
     */
    public final void centerCamera() {
        // Places the hero at 88, 102, the middle of the 176 by 204 view, then clamps to the map,
        // which is width*32 px wide and height*16 px tall. Example: a hero at x 50 gives -38,
        // which is clamped to 0. A locked axis keeps its current camera value.
        int x = player.screenX(player.tileX, player.tileY);
        int y = PlayerState.screenY(player.tileX, player.tileY);
        //主角在屏幕内移动
        if (!game.map.lockX) {
            game.map.cameraX = x - 88;
            if (game.map.cameraX < 0) {
                game.map.cameraX = 0;
            }
            if (game.map.cameraX > game.map.width*32-176) {
                game.map.cameraX = game.map.width*32-176;
            }
        }
        if (!game.map.lockY) {
            game.map.cameraY = y - 102;
            if (game.map.cameraY < 0) {
                game.map.cameraY = 0;
            }
            if (game.map.cameraY > game.map.height*16-204) {
                game.map.cameraY = game.map.height*16-204;
            }
        }
    }

    
    /**
     * Uses the same clamping as centerCamera but centres on any map cell. Script opcode 8 uses it
     * without moving the hero.
     */
    private void focusCamera(int cellX, int cellY) {
        int x = game.map.screenX(cellX, cellY);
        int y = BattleView.screenY(cellX, cellY);
      
        if (!game.map.lockX) {
            game.map.cameraX = x - 88;
            if (game.map.cameraX < 0) {
                game.map.cameraX = 0;
            }
            if (game.map.cameraX > game.map.width*32-176) {
                game.map.cameraX = game.map.width*32-176;
            }
        }
        if (!game.map.lockY) {
            game.map.cameraY = y - 102;
            if (game.map.cameraY < 0) {
                game.map.cameraY = 0;
            }
            if (game.map.cameraY > game.map.height*16-204) {
                game.map.cameraY = game.map.height*16-204;
            }
        }
    }
    
    /**
     * Draw menu row and cursor for battle screens.
     *
     * @param g graphics context
     */
    private void drawMenuRow(Graphics g) {
        // Four 44 px buttons fill the 176 px width. The selected one is raised 4 px.
        for (int i = 0; i < 4; i++) {
            int y = 139;
           
            //no spell available
            if (player.spellCount == 0 && i == 1) {
                // The spell button is left out without shifting the others, so each button's x
                // still equals 44 times its cursor value.
                continue;
            }

            //cursor
            if (i == cursor) {
                y -= 4;
            }

            //box
            GameCore.drawButton(g, 44 * i, y, 44, 25);
            
            //text
            g.setColor(0);
            g.drawSubstring(menuLabels, i * 2, 2, 44 * i + 22, y+4, Graphics.TOP | Graphics.HCENTER);   
        }
        
        switch (state) {
        case 6: 
           //box background
           GameCore.drawPanel(g, 88, 2, 76, 84);	
        	// Spell rows are 19 px apart inside the panel, and the selected row is blue.
        	for (int j = 0; j < player.spellCount; j++) {
                //text
                if (j == spellIndex) {
                    g.setColor(0x0000FF);
                }
                else {
                    g.setColor(0x000000);
                }
                g.drawSubstring(spellNames, j * 4, 4, 126, 2+ j*19 + 4, Graphics.TOP | Graphics.HCENTER);
            }
           break;
        }
    }
    
    /**
     * Paint sprites in battle view.
     *
     * @param g graphics context
     */
    private void drawBattleSprites(Graphics g) {
    	// Both images are reloaded every repaint from the lunge flags: hero resource 8 plus lunge,
    	// enemy targetId*2 plus lunge. This replaces the image startBattle stored.
    	heroImage = game.resources.getImage(8+heroLunge);
    	enemyImage = game.resources.getImage(player.targetId*2+enemyLunge);
    	this.drawStatusBars(g,164);
		int color = 0;
		int x = 0;
		int y = 0;
		int x2 = 0;
		int y2 = 0;

		//法术攻击时的圆圈颜色
		if (state == 10) {
			color = 0xD3C8F4;
        }

        // Before the hit lands, only the lunge offsets apply. Shake, ring and number wait for a
        // non-zero damage value.
        if (damage == 0) {
            g.drawImage(heroImage, heroX + heroLunge * 4, heroY - heroLunge * 4, Graphics.TOP | Graphics.LEFT);
            g.drawImage(enemyImage, enemyX - enemyLunge * 4, enemyY + enemyLunge * 4, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int w = enemyImage.getWidth();
        int h = enemyImage.getHeight();
        int w2 = heroImage.getWidth();
        int h2 = heroImage.getHeight();
        //hit effect color
        int textColor = 0xFF0000;
        int heroShake = 0;
        int enemyShake = 0;
       
        //主角造成
        if(state==7||state==10)
        {
            // On a hero or spell hit, the number goes near the enemy's right edge at the hero's
            // height, the ring is centred on the enemy, and the enemy shakes by frame%7 - 3, that
            // is -3 to 3 px.
            x = enemyX + w - 8;
            y = heroY - 8;
            x2 = enemyX + (w >> 1);
            y2 = enemyY + (h >> 1);
            enemyShake = (frame % 7) - 3;
        }
        //敌人造成
        else if(state==8)
        {
            // On an enemy hit, the number and ring move to the hero, and the ring is centred using
            // the hero image's size.
            x = heroX;
            y = heroY - 8;
            x2 = heroX + (w2 >> 1);
            y2 = heroY + (h2 >> 1);
            heroShake = (frame % 7) - 3;
        }
        g.drawImage(heroImage, heroX+heroShake + heroLunge * 4, heroY - heroLunge * 4, Graphics.TOP | Graphics.LEFT);
        g.drawImage(enemyImage, enemyX +enemyShake - enemyLunge * 4, enemyY + enemyLunge * 4, Graphics.TOP | Graphics.LEFT); 
        drawHitCircle(g, x2, y2, effectSize, color);
		drawDamageNumber(g, x, y, textColor);
    }
        
    /**
     * Rings wider than 40 px are drawn dotted, so within an animation only the final 48 px step is
     * dotted. The stroke style stays set on g after this returns.
     */
    private static void drawHitCircle(Graphics g, int x, int y, int size, int color) {

		if (size > 40) {
		g.setStrokeStyle(Graphics.DOTTED);

		} else {
		g.setStrokeStyle(Graphics.SOLID);
		}

		g.setColor(color);
		g.drawArc(x - (size >> 1),y - (size >> 1), size,size, 0, 360);
	}
    /**
     * The black copy is drawn second, 1 px down and right, over the red one.
     */
    private void drawDamageNumber(Graphics g, int x, int y, int textColor) {
    	g.setColor(textColor);
	    g.drawString("-" +damage, x, y, Graphics.TOP | Graphics.LEFT);
	    g.setColor(0);
	    g.drawString("-" +damage, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
	}
    

    
    /**
     * Level-up lines appear one after another: the level at once, then HP at frame 8, MP at 10,
     * attack at 12 and defense at 14. State 12 ends at frame 21. The old level is shown as level
     * minus levelsGained.
     */
    private void drawResultPanel(Graphics g) {
        GameCore.drawPanel(g, 21, 120, 133, 84);     
        g.setColor(0x000000);
       
        if(state==11)
        {
        	  g.drawString("获得经验值  "+player.expGained,88, 134, Graphics.TOP | Graphics.HCENTER);
        	  g.drawString("获得金  "+player.goldGained,88, 154, Graphics.TOP | Graphics.HCENTER);
        	  return;
        }
        if(state==12)
        {
            g.drawString("等级   "+(player.level-player.levelsGained)+ "-->" + player.level,88,128, Graphics.TOP | Graphics.HCENTER);
        	if(frame<8)
        	{
        		return;
        	}
        	g.drawString("生命 +" + player.hpGain,25,146, Graphics.TOP | Graphics.LEFT);
        	if(frame<10)
        	{
        		return;
        	}
        	g.drawString("法力 +" + player.mpGain,92,146, Graphics.TOP | Graphics.LEFT);
        	if(frame<12)
        	{
        		return;
        	}
        	g.drawString("攻击 +" + player.attackGain,25,166, Graphics.TOP | Graphics.LEFT);
        	if(frame<14)
        	{
        		return;
        	}
        	g.drawString("防御 +" + player.defenseGain,92,166, Graphics.TOP | Graphics.LEFT);
        }                  
    }
    /**
     * In the equipment list, row 0 holds the category title, so item rows and the highlight sit
     * one row lower (cursor+1) than in the item list. Rows are hidden under the same limits
     * handleEquipKey uses, and the prices shown are the ones charged.
     */
    private void drawEquipList(Graphics g) {
            GameCore.drawPanel(g, 0, 0, 176, 204);
            g.setColor(0xCC6565);
	        if(state==16)
	        {
	            //box
	            g.fillRect(8, 28 + cursor * 21, 160, 21);
	 		    g.setColor(0);
	 		    for (int i = 0; i < 6; i++) {
	    		   g.drawSubstring(player.itemNames, i*4, 4, 44, 28+i * 21, Graphics.TOP | Graphics.HCENTER);
	    		   g.drawString(player.itemPrices[i] + " 金", 132, 28+i * 21, Graphics.TOP | Graphics.HCENTER);
	        	}
	 		   drawShopItemDetail(g);
	        }
            if(state==15)
	        {
	 		    //box
	 		    g.fillRect(8, 28 + (cursor+1) * 21, 160, 21);
		 		g.setColor(0);
		        g.drawString(equipTypes.substring(2*equipPage, 2*equipPage+2) +"(4,6切换)", 88, 28, Graphics.TOP | Graphics.HCENTER);
		    	for (int i = 0; i < 6; i++) {
		    		if(i>player.storyProgress/3)
		    			continue;
		    		else
		    		{
		    			//第24场景以外不显示第6件装备
		    			if(BattleView.sceneId!=24&&i==5)
		    			{
		    				continue;
		    			}
		    			int item=equipPage*6+i;
			    		g.drawSubstring(equipNames,
			    				item*5, 5, 44, 28+(i+1) * 21, Graphics.TOP | Graphics.HCENTER);
			    	    if(i==5)
			   	  	    g.drawString(player.equipPrices[item]*5 +"金", 132, 28+(i+1)*21, Graphics.TOP | Graphics.HCENTER);
			   	        else
			    	    g.drawString(player.equipPrices[item]*2+"金", 132, 28+(i+1)*21, Graphics.TOP | Graphics.HCENTER);
			    	}
	        	}
	        }
            game.drawLeftLabel(g,"付钱",0);
    		game.drawRightLabel(g,"离开",0);
    }
    /**
     * The popup sits just under the cursor row (row top + 19). It is hidden when the player holds
     * none of that item.
     */
    private void drawItemDetail(Graphics g) {
    	if(player.itemCounts[cursor]==0)
    	   return;
        g.setColor(0);
        g.fillRect(44,28 + cursor * 21+19, 114, 38);
		g.setColor(0xFFFFFF);
	    g.drawRect(44,28 + cursor * 21+19, 114, 38);
		g.setColor(0xFFFF00);
		g.drawSubstring(itemDescriptions,cursor*6, 6,101,28 + cursor * 21+19+9,Graphics.TOP | Graphics.HCENTER);
    }
    /**
     * Same popup, but anchored 24 px higher for the shop's row layout and shown whatever the
     * count, since the shop sells items the player may not hold.
     */
    private void drawShopItemDetail(Graphics g) {
        g.setColor(0);
        g.fillRect(44,4 + cursor * 21+19, 114, 38);
		g.setColor(0xFFFFFF);
	    g.drawRect(44,4 + cursor * 21+19, 114, 38);
		g.setColor(0xFFFF00);
		g.drawSubstring(itemDescriptions,cursor*6, 6,101,4 + cursor * 21+19+9,Graphics.TOP | Graphics.HCENTER);
      }
    /**
     * Rows keep fixed slots (row i at 28 + 21*i), so an item with count 0 leaves a blank row that
     * the highlight can still rest on.
     */
    private void drawItemList(Graphics g) {
     GameCore.drawPanel(g, 0, 0, 176, 204);
     g.setColor(0xCC6565);
 		//box
 		g.fillRect(8, 28 + cursor * 21, 160, 21);
 		g.setColor(0);
 		boolean empty=true;
 		for (int i = 0; i < 6; i++) {
 			if(player.itemCounts[i]>0)
 			{
 			empty=false;
		    g.drawSubstring(player.itemNames, i*4, 4, 44, 28+i * 21, Graphics.TOP | Graphics.HCENTER);
    	    g.drawString("数量 " +player.itemCounts[i], 132, 28+i * 21, Graphics.TOP | Graphics.HCENTER);
 			}
    	}  	    
 	    if(empty)
 	    {
 	       g.drawString("无任何可用物品", 88, 28, Graphics.TOP | Graphics.HCENTER);
 	    }
 	    else
 	    {
 	       drawItemDetail(g);
 	    }
 	    game.drawLeftLabel(g,"使用",0);
 		game.drawRightLabel(g,"返回",0);
 	}
	/**
	 * The left label goes with key 22 and the right with key 21 in handleShopDialogKey. Messages 4
	 * and 6 draw only the right label because only key 21 acts there.
	 */
	private void drawShopDialog(Graphics g) {
        GameCore.drawPanel(g, 0, 139, 176, 65);
        g.setColor(0x000000);

        switch (shopMessage) {
            case 3:
               g.drawString("梦乐岛机器量贩机，", 88, 143,Graphics.TOP | Graphics.HCENTER);
               g.drawString("真诚为您服务。",88, 162,Graphics.TOP | Graphics.HCENTER);
               game.drawLeftLabel(g,"购买",0);
       		   game.drawRightLabel(g,"离开",0);
                break;
             case 4:
                g.drawString("医改越改越烂，", 88, 143,Graphics.TOP | Graphics.HCENTER);
                g.drawString("有钱快买药吧。",88, 162,Graphics.TOP | Graphics.HCENTER);
                game.drawRightLabel(g,"离开",0);
                break;
             case 5:
                g.drawString("武器量贩，", 88, 143,Graphics.TOP | Graphics.HCENTER);
                g.drawString("不买也看看了。",88, 162,Graphics.TOP | Graphics.HCENTER);
                game.drawLeftLabel(g,"购买",0);
                game.drawRightLabel(g,"离开",0);
                break;
             case 6:
                g.drawString("机器猫连锁店，", 88, 143,Graphics.TOP | Graphics.HCENTER);
                g.drawString("全岛都有的哦。",88, 162,Graphics.TOP | Graphics.HCENTER);          
                game.drawRightLabel(g,"离开",0);
                break;
             case 7:
                g.drawString("连锁遍布岛屿，", 88, 143,Graphics.TOP | Graphics.HCENTER);
                g.drawString("还要什么尽管说。",88, 162,Graphics.TOP | Graphics.HCENTER);
                game.drawLeftLabel(g,"继续",0);
                game.drawRightLabel(g,"离开",0);
                break;
             case 8:
                g.drawString("你的钱不够。", 88, 143,Graphics.TOP | Graphics.HCENTER);
                g.drawString("要点别的么?",88, 162,Graphics.TOP | Graphics.HCENTER);
                game.drawLeftLabel(g,"购买",0);
                game.drawRightLabel(g,"离开",0);
                break;
             case 9:
                 g.drawString("这个没你身上的好,", 88, 143,Graphics.TOP | Graphics.HCENTER);
                 g.drawString("我可是童叟无欺。",88, 162,Graphics.TOP | Graphics.HCENTER);
                 game.drawLeftLabel(g,"继续",0);
                 game.drawRightLabel(g,"离开",0);
                 break;
             case 10:
                 g.drawString("你的钱不够,", 88, 143,Graphics.TOP | Graphics.HCENTER);
                 g.drawString("想办法赚点钱先。",88, 162,Graphics.TOP | Graphics.HCENTER);
                 game.drawLeftLabel(g,"购买",0);
                 game.drawRightLabel(g,"离开",0);
                 break;
             case 11:
                 g.drawString("新装备已经覆盖了,", 88, 143,Graphics.TOP | Graphics.HCENTER);
                 g.drawString("旧装备",88, 162,Graphics.TOP | Graphics.HCENTER);
                 game.drawLeftLabel(g,"继续",0);
                 game.drawRightLabel(g,"离开",0);
                 break;
             case 12:
            	 g.drawString("合理适度游戏，", 88, 143,Graphics.TOP | Graphics.HCENTER);
                 g.drawString("切勿沉迷伤身。",88, 162,Graphics.TOP | Graphics.HCENTER);
            	 game.drawLeftLabel(g,"休息",0);
            	 game.drawRightLabel(g,"返回",0);
                 break;
             case 13:
            	 g.drawString("要把记录覆盖在", 88, 143,Graphics.TOP | Graphics.HCENTER);
                 g.drawString("原档案上吗？",88, 162,Graphics.TOP | Graphics.HCENTER);
                 game.drawLeftLabel(g,"确定",0);
                 game.drawRightLabel(g,"取消",0);
                 break;
          }
    }
	//法术图片, 法术越高级画得越多
    private void drawSpellImages(Graphics g) {
        // spellIndex 0 draws one copy, 1 draws two, 2 draws three, and 3 or more draws four, each
        // extra copy offset by 6 or 12 px diagonally.
        g.drawImage(spellImage, spellX, spellY, Graphics.TOP | Graphics.LEFT);
    	if(spellIndex==0)
    	{
    		return;
    	}
        g.drawImage(spellImage, spellX-6, spellY-6, Graphics.TOP | Graphics.LEFT);
    	if(spellIndex==1)
    	{
    		return;
    	}
        g.drawImage(spellImage, spellX+6, spellY+6, Graphics.TOP | Graphics.LEFT);
    	if(spellIndex==2)
    	{
    		return;
    	}
        g.drawImage(spellImage, spellX-12, spellY-12, Graphics.TOP | Graphics.LEFT);  
    }
    //敌人属性 = 原属性 + 进度加成
    public final void startBattle(int entity) {    	    	
  		  // Example: storyProgress 9 gives a bonus of 3, added to the table HP, attack and defense
  		  // of this entity.
  		  player.targetId=entity;

        Sound.stopAll();
        this.enemyImage=game.resources.getImage(entity*4);
 
        int bonus=player.storyProgress/3;
        enemyMaxHp=player.enemyHpTable[entity]+bonus;
        enemyHp = enemyMaxHp;
      //敌人攻击力
        enemyAttack=player.enemyAttackTable[entity]+bonus;
        //敌人防御力
        enemyDefense=player.enemyDefenseTable[entity]+bonus;
        
        battleView=new BattleView(6,6,6);
        setState(5);
        game.battleSound.play();
    }
    //脚本指定属性的战斗
    private void startCustomBattle(int entity, int hp, int attack, int defense)
    {
      	// Unlike startBattle, the script's HP is used as it is. Only attack and defense get the
      	// story bonus.
      	player.targetId=entity;
        Sound.stopAll();
            this.enemyImage=game.resources.getImage(entity*4);
     
            int bonus=player.storyProgress/3;
            this.enemyMaxHp=hp;
            enemyHp = hp;
          //敌人攻击力
            enemyAttack=attack+bonus;
            //敌人防御力
            enemyDefense=defense+bonus;
            
            battleView=new BattleView(6,6,6);
            setState(5);
            game.battleSound.play();
    }
    /**
     * Physical damage is attack minus defense, with a minimum of 1: attack 10 against defense 4
     * deals 6, and attack 3 against defense 5 deals 1. Spells multiply by spellIndex+2, so that 6
     * becomes 12 with the first spell and 30 with the fourth.
     */
    private void applyDamage() {
        if (damage != 0) {
            return;
        }
        if (state == 7) {
            if (player.attack>enemyDefense) {
                damage= player.attack-enemyDefense;
            } else
            {
                damage = 1;
            }
            enemyHp-= damage;
            return;
        } 
        if (state == 8) {           
          if (enemyAttack>player.defense) 
          {
              damage= enemyAttack-player.defense;
          } else
          {
              damage = 1;
           }
          // HP can go below zero. At zero or below, all sound stops and the death state starts.
          player.hp-=damage;

              if (player.hp<=0)
              {   
                Sound.stopAll();
                setState(9);

             }
            return;
        } 
        if (state == 10) { 
            if (player.attack>enemyDefense) {
                damage= player.attack-enemyDefense;
            } else
            {
                   damage = 1;
            }
            damage=damage*(spellIndex+2);
            enemyHp-= damage;
            return;
        }    
    }  
    
    /**
     * Hero HP and MP bars sit on the left, 16 px apart, and the enemy HP bar on the right, all
     * inside a 40 px panel.
     */
    private void drawStatusBars(Graphics g,int top) {  
        GameCore.drawPanel(g, 0, top, 176,40);
        drawBar(g, 16, 8+top, 40, player.maxHp, player.hp, 0xFFFFFF, 0xFF0000);
        drawBar(g, 16, 24+top, 40, player.maxMp, player.mp, 0xFFFFFF, 0x0000FF);
        drawBar(g, 120, 8+top, 40, enemyMaxHp,enemyHp, 0xFFFFFF, 0xFF0000);
    }

    /**
     * Fill width is cur*width/max, truncated: 30 of 120 HP on a 40 px bar fills 10 px. A zero max
     * or a negative current value draws nothing at all, border included.
     */
    private static void drawBar(Graphics g, int x, int y, int width, int max,int cur, int back, int fore) {
        if (max <= 0) {
            return;
        }
        if (cur < 0) {
            return;
        }       
        int w = cur * width / max;

        //border
        g.setColor(0);
        g.drawRect(x, y, width, 6);
        
        //background
        g.setColor(back);
        g.fillRect(x, y, width, 6);

        //foreground
        g.setColor(fore);
        g.fillRect(x, y, w, 6);
    }
    /**
     * targetId is reused as the scene index. setState(4) resets the paging first, then loadText
     * fills pageTable, pageCount and the text.
     */
    public final void startScene(int index){
    player.targetId=index;
    setState(4);
    dialogText=loadText(index);
    }
    //从资源文件 /t 读取第 n 段对话
    private String loadText(int n) {
		// The stream is read forward only. Its layout: one unsigned byte entry count, an unsigned
		// short page total, count records of 6 bytes each (first page, page count, text start,
		// text byte length), 2 bytes for every page, then UTF-8 text. Any exception makes this
		// return null.
		String text = null;
		try {

		DataInputStream dis = new DataInputStream(getClass().
		getResourceAsStream("/t"));

		int count = dis.readUnsignedByte();//总条数

		int pageTotal = dis.readUnsignedShort();//总页数

	dis.skip(n * 6);
	int firstPage = dis.readUnsignedByte();//起始页

	pageCount = dis.readByte();
	int textStart = dis.readUnsignedShort();//文字起始位置
	int textLength = dis.readUnsignedShort();//文字字节数


	// Skips the records after entry n so the stream reaches the page table.
	dis.skip((count -n-1)*6);

	pageTable = new byte[pageCount*2];
	dis.skip(firstPage*2);
	dis.read(pageTable);
	dis.skip((pageTotal -firstPage-pageCount)*2);
	dialogText="";
	// textStart is measured from the start of the text block, where the stream now stands.
	dis.skip(textStart);

	byte[] str = new byte[textLength];
	dis.read(str);
	// pageCount and pageTable are set as a side effect, also when opcode 19 calls this for a
	// message box, so the fields hold the pages of whichever text was loaded last.
	text=new String(str,0,textLength,"UTF-8");
	 dis.close();
	} catch (Exception e) {}
		return text;
    }

    /**
     * The speaker name is four characters per speaker, chosen by the page's second byte, in a box
     * above the text panel.
     */
    private void drawTextBox(Graphics g) {
        GameCore.drawPanel(g, 0,146, 176,58);

        //name box
        g.setColor(0x6B4338);
        g.fillRect(2,126, 74,21);

        //border
        g.setColor(0);
        g.drawRoundRect(1,125, 75,20, 2, 2);

        //name text
        g.setColor(0xFFFFFF);
        g.drawSubstring("奇童  丘比  狼人  巴治奥 咪鲁卡 踏踏  莎贝  松孙  波利托 阿露卡特",pageTable[(dialogPage<<1)+1]*4,4,4,127,Graphics.TOP | Graphics.LEFT);
        
        //message text, 每行最多9字
        g.setColor(0);
        // A page shows up to two lines of 9 characters, and shownChars records how many are on
        // screen for handleScrollKey. Example: a 14-character page shows 9 + 5. A 20-character
        // page shows 9 + 9, and the next press shows the last 2.
        byte pageChars=pageTable[dialogPage<<1];//当前页的总字数
        shownChars=0;
        int first=9;
        if(pageChars-pageOffset<9)
        {
      	first=pageChars-pageOffset;
        }
        shownChars+=first;
        g.drawSubstring(dialogText,textOffset, first, 6, 156, Graphics.TOP | Graphics.LEFT);
        int next=textOffset+first;
        int shown=pageOffset+first;
        if(pageChars==shown)
        {
        	return;
        }
        int second=9;
        if(pageChars-shown<9)
        {
        	second=pageChars-shown;
        }
        shownChars+=second;
        g.drawSubstring(dialogText,next, second, 6, 175, Graphics.TOP | Graphics.LEFT);
      }

    /**
     * Advancing uses shownChars from the last drawTextBox, so a repaint must come between presses.
     * After the last page, or on key 21, player.resume ends the dialog.
     */
    private void handleScrollKey(int key) {
        switch (key) {
        case 20:
        case 53:
        	textOffset+=shownChars;
        	pageOffset+=shownChars;
        	if (pageOffset>=pageTable[dialogPage<<1])
        	{
        		pageOffset = 0;
        		dialogPage++;
        		if (dialogPage>=pageCount) //关闭对话框
        		{
        			 player.resume();
        			 return;
        		}
        	}
            break;
        case 21:

        	//跳过对话框
        	 player.resume();
            break;
        }
    }
    
    /**
     * 执行第 i 段分支脚本
     */
    public final void startBranch(int i)
     {
    	 scriptRunning=true;
    	 conditionMet=false;
    	 //此段脚本的起始点
    	 scriptStart=player.branchStarts[i];
    	 scriptPos=scriptStart;
    	 //最后一段的终点是脚本总长
    	        if(i==player.branchCount-1)
    	        {
    	         scriptEnd=player.scriptLength;
    	         }
    	         else
    	         {
    	        	 scriptEnd=player.branchStarts[i+1];
    	         }
     	 runScriptLine(scriptPos);
     }
    /**
     * When no script is running, this only returns to the map, which is how message boxes and
     * waits finish outside a script. Stepping past scriptEnd clears the range and stops the
     * script.
     */
    public final void nextScriptStep() {
        if (!scriptRunning) {
            setState(0);
            System.out.println("end script");
            return;
        }
        scriptPos++;
        if (scriptPos >= scriptEnd) {
            scriptEnd = 0;
            scriptStart = 0;
            scriptPos = 0;
            setState(0);
            scriptRunning = false;
        } else {
            runScriptLine(scriptPos);
        }
    }
    
   /**
    * Each line is a 6-byte record: opcode, unsigned a2, signed a3 to a5, with the sixth byte not
    * read here. Opcodes that finish at once call nextScriptStep directly, so a run of them nests
    * one call per line. The others set a state that resumes the script later.
    */
   private void runScriptLine(int i) {
	    int opcode=player.script[i*6];	   
        int a2=player.script[i*6+1];
        
        // Turns a signed byte back into 0 to 255, so -1 becomes 255.
        if(a2<0)
        {
          a2=256+a2;
        }
        int a3=player.script[i*6+2];
        int a4=player.script[i*6+3];
        int a5=player.script[i*6+4];
        
	    switch (opcode) {
	        
	    //移动
	    case 0:
    		moveMode=a2;
    		moveAction=a3;
    		// Counts are doubled because positions are stored in half-cell tiles. Opcodes 6 and 17
    		// double their coordinates the same way, and opcode 26 halves them back.
    		moveCount=a4*2;
    		if(a2==1)
    		{
              player.npcDirection=a3;
    		}
    	    setState(21);
  		  return;
  	    case 1:
            startScene(a2);
            return;
  	    case 2:
            startBattle(a2);
            return;
        case 3:
            game.map.loadProgress=0;
            setState(22);
            BattleView.sceneId = a2;
            return;
        case 4:
            // Scene names are three characters per sceneId.
            showDialog(game.map.sceneNames.substring(BattleView.sceneId*3, BattleView.sceneId*3+3));
            return;
   	    case 5:
   	    	switch (a2) {
            case 0:
                 game.eventSound.play();
   	          break;
   	          }
             nextScriptStep();
             return;  
        case 6:
            player.warp(a2,a3*2,a4*2);
            nextScriptStep();
            return;
        case 7:
            centerCamera();
            nextScriptStep();
            return;
        case 8:
            focusCamera(a2,a3);
            nextScriptStep();
            return;
        //等待
        case 9:
            waitFrames=a2;
            setState(23);
            return;
        case 10:
            player.heroDirection=a2;
            nextScriptStep();
            return;
        case 11:
            player.heroFrame=4;
            waitFrames=10;
            setState(23);
            return;
        case 12:
            // The jump replaces the running range. Nothing returns to the calling branch
            // afterwards.
            startBranch(a2);
            return;
        //条件判断, 不满足时跳过下一句
        case 13:
  	            if(checkCondition(getVar(a2),a3,a4))
  	            {
  	            	conditionMet=true;
  	            }
  	            else
  	            {
  	            	// This increment plus the one in nextScriptStep skips exactly one line.
  	            	scriptPos++;
  	            }
  	         nextScriptStep();
            return;
        //否则分支: 条件满足时跳过下一句
        case 14:
            if(conditionMet)
            {
            	conditionMet=false;
            	scriptPos++;
            }
            nextScriptStep();
            return;
        case 15:
        	player.placeObject(a2,a3,a4);
       	    nextScriptStep();
       	    return;
        case 16:
            startCustomBattle(a2,a3,a4,a5);
            return;
        //NPC出现
        case 17:
    		player.npcVisible=true;
    		player.npcX=a2*2;
    		player.npcY=a3*2;
            player.npcDirection=a4;
            player.npcFrame=0;
            nextScriptStep();
            return;            
        //NPC消失
        case 18:
        	player.npcVisible=false;
            nextScriptStep();
            return;   
        case 19: 
            showDialog(loadText(a2));
            return;  
   	   case 20:
   		player.removeObject(a2,a3,a4);
   		nextScriptStep();
   		return;  
        //学会法术
        case 21:
            player.spellCount++;
            // Example: spellCount going from 1 to 2 shows characters 4 to 7, the second spell's
            // name.
            showDialog("悟得" + this.spellNames.substring((player.spellCount-1)*4,player.spellCount*4));
  	      return;  
        case 22:
        	  // The script advances before screenState becomes 18, so any instant lines after this
        	  // one run first.
        	  nextScriptStep();
      	      game.screenState=18;
            return;   
   	    //恢复满体力及法力
   	   case 23:
      		player.hp=player.maxHp;
      		player.mp=player.maxMp;
      		nextScriptStep();
   	    return;
   	   case 24:
   		addVar(a2,a3);
   		nextScriptStep();
   	    return;   
   	   case 25:
   		addVar(a2,-a3);
   		nextScriptStep();
   	    return;   
        //主角面前的格子
        case 26:
          // Converts half-cell tiles to cells, then moves one cell in the facing direction, using
          // the same 0 left, 1 right, 2 down, 3 up order as opcode 0.
          int x = (player.tileX >> 1);
          int y = (player.tileY >> 1);

          switch (player.heroDirection) {
              case 0:
                  x--;
                  break;
              case 1:
                  x++;
                  break;
              case 2:
                  y++;
                  break;
              case 3:
                  y--;
                  break;
          }
          player.placeObject(BattleView.sceneId, x, y);
          nextScriptStep(); 
          break;  
        }
    }
   /**
    * Ids 0-2 can only be read. addVar changes 3-5 and ignores any other id.
    */
   private int getVar(int id) {
   	int value = 0;
       switch (id) {
       case 0:
           value = player.counters[0];
           break;
       case 1:
           value = player.counters[1];
           break;
       case 2:
           value = player.totalCounter();
           break;
       case 3:
           value = player.var3;
           break;
       case 4:
           value = player.var4;
           break;
       case 5:
           value = player.var5;
           break;
       }
   return value;
   }
   private void addVar(int id, int value)
   {
       switch (id) {
       case 3:
           player.var3+=value;
           break;
       case 4:
           player.var4+=value;
           break;
       case 5:
           player.var5+=value;
         break;
       }
   }
   //0: 大于 1: 等于 2: 小于 其他: 总是成立
   private static boolean checkCondition(int value, int op,int target)
   {
       // value is the one read by getVar, compared with target. Any other op counts as true.
       switch (op) {
       case 0:
	    if (value > target)
		{
			return true;
		}
	    return false;
       case 1:
		if (value == target)
		{
			return true;
		}
		return false;
       case 2:
    	if (value < target)
		{
			return true;
		}
		return false;
       }
       return true;
  }
 
   /**
    * State 24 draws the text and, after four frames, continues the script or returns to the map.
    */
   public final void showDialog(String text) {
       message=text;
       setState(24);
   }
   //每行7字
   private void drawDialogText(Graphics g)
   { 
       // Lines hold 7 characters, with a leftover line for the rest. Example: 16 characters give 2
       // full lines plus 2, a 133 by 95 box at 21, 54. Five characters give a 115 by 57 box at 30,
       // 73.
       int n=message.length();
       int rest=n%7;
       int lines=(n-rest)/7;
       int x,y,w,h;

       if(lines==0)
       {
           w=23*rest;
           h=57;
       }
       else
       {
       	w=133;
           h=(lines+3)*19;
       }
       x=(176-w)>>1;
       y=(204-h)>>1;
   	GameCore.drawPanel(g,x,y,w,h);
   	g.setColor(0);
   	for(int i=0;i<lines;i++)
   	{
   	g.drawSubstring(message,7*i,7,88,y+(1+i)*19,Graphics.TOP|Graphics.HCENTER);
   	}
   	if(rest!=0)
   	{
   	g.drawSubstring(message,7*lines,rest,88,y+(1+lines)*19,Graphics.TOP|Graphics.HCENTER);
   	}
   }
}
