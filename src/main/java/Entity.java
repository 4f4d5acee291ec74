/*
 * Keeps a game object's position, data and missions, and draws it either as a static image (whole
 * or a source region) or as an animation frame at its position plus a map offset. Per-object data
 * sits in values, read back by index as text or parsed ints, and in missions, whose status strings
 * and [key, value] params are read, parsed from underscore-separated text and rewritten in place.
 * tick steps the animation through the action tables of sprite, holding each column for a counted
 * number of calls and moving to nextRow after the last column. hitTest and hitTestDefence build a
 * rectangle from the first box of the current state and test it against a caller's rectangle
 * through overlaps.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * 游戏实体类
 */
public class Entity 
{
    //实体编号，类型，坐标，层次
    int objId = 0;
    /**
     * 0 means a static image drawn from staticImage, 1 means an animation drawn from sprite; any
     * other value draws nothing and has no boxes.
     */
    int drawKind = 0;
    int x = 0;
    int y = 0;
    int type = 0;
    /**
     * Entries are read through toString by getString and parsed by getInt; setValueAt stores ints
     * as decimal strings so getInt can read them back.
     */
    Vector values = new Vector(0,1);
    /**
     * Each mission is a Vector: element 0 the name, 1 the status as a decimal string (0 offered, 1
     * ready to hand in, 2 accepted, 3 handed in), 2 a Vector of [key, value] params, 3 the id.
     */
    Vector missions = new Vector(0,1);
    /**
     * Each record is a Vector whose element 1 getRecordValues collects; the copy constructor
     * shares it with the source.
     */
    private Vector records = new Vector(0,1);
    
    //动画逻辑相关
    int col = 0;
    /**
     * Index of the current action in sprite.actions; col is the column within it, and together
     * they select the frame, boxes and attack data.
     */
    int row = 0;
    /**
     * Counts tick calls spent on the current column; tick moves on once it reaches that column's
     * hold value in table row 1.
     */
    private int holdTicks = 0;
    /**
     * Set only for drawKind 1; getBox, getAttackBox, getAttackStage, isLastFrame and tick use it
     * without a null check.
     */
    Animation sprite = null;
    private int speed = 8;
    
    //值图片上的区域相关
    Image staticImage = null;
    public String imageName = null;
    public Vector slots = new Vector(0, 1);
    /**
     * 0 draws the whole staticImage; any other value draws only the srcX/srcY/srcW/srcH region of
     * it.
     */
    public int drawMode = 0;
    public int srcX = 0;
    public int srcY = 0;
    public int srcW = 0;
    public int srcH = 0;
    /**
     * Boxes are [x offset, y offset, width, height] relative to x and y; setBoxes fills this with
     * copies, and hitTest reads only element 0.
     */
    public Vector boxes = new Vector(0, 1);
    
    //其它相关
	int  nextRow =  row;
	int extra = 0;
    
    //值状态
    int state2 = 0;
    int facing = 1;
     
    //复制此类
    public Entity(Entity src, int x_, int y_)
    {
       // values are copied element by element, so setValueAt on the copy leaves the source alone;
       // missions, records, sprite, staticImage and boxes stay shared, so mission changes show in
       // both.
       objId = src.objId;
       drawKind = src.drawKind;
       type = src.type;
       x = x_;
       y = y_;
       setValues(src.values);
       missions = src.missions;
       records = src.records;
        // drawMode and the srcX..srcH region are not copied, so a copy draws the whole image; for
        // drawKind 1 boxes stays a fresh empty Vector, which getBoxCount does not read for that
        // kind.
        if( drawKind == 1 )
            sprite = src.sprite;
        else if( drawKind == 0 )
        {
            staticImage = src.staticImage;
            boxes = src.boxes;
        }
        imageName = src.imageName;
    }
    
    //由已有动画创建实体
    public Entity( Animation newAnimation, int newX, int newY,
            int newKind, int newType )
    {
        // values, missions and boxes stay empty; with no missions the mission getters return their
        // out-of-range defaults, while the lookup and parse methods throw.
        drawKind = newKind;
        type = newType;
        x = newX;
        y = newY;
        sprite = newAnimation;
    }
    
    //由资源文件创建实体
    public Entity( int newId, int newKind, int newType, String fileName,
            Vector theValues, Vector theBoxes,
            Vector theMissions, Vector theRecords )
    {
        // drawKind 0 loads "/"+fileName from the resources; if that fails staticImage stays null.
        // drawKind 1 loads an animation under the same name.
        objId = newId;
        drawKind = newKind;
        type = newType;
        imageName = fileName;
        // theValues and theBoxes are copied, but theMissions and theRecords are kept by reference;
        // x and y stay 0 until setX and setY.
        setValues(theValues);
        setBoxes( theBoxes );
        missions = theMissions;
        records = theRecords;
        if(drawKind == 0) //静态图片
        {
            //加载静态图片，失败时打印错误
            try {
                    staticImage = Image.createImage("/"+imageName);
            } catch (java.io.IOException e) {
                    System.out.println("Error on WorldObj loadResouce()2_"+objId+": "+e);
            }
        }
        else if( drawKind == 1 )//动画效果
        {
            sprite = new Animation();
            sprite.loadAnimation(imageName);
        }
    }	  
    /**
     * Uses an already loaded image instead of loading by name, and leaves records as an empty
     * Vector, so getRecordValues returns an empty Vector.
     */
    public Entity( int newId, int newKind, int newType, Image image,
            String fileName,
            Vector theValues, Vector theBoxes,
            Vector theMissions, int  effect,int  effFrames )
    {
        objId = newId;
        drawKind = newKind;
        type = newType;
        staticImage = image;
        imageName = fileName;
        x = 0;  
        y = 0;          
        setValues(theValues);
        setBoxes( theBoxes );
        missions = theMissions;
    }
    /**
     * Same as the image variant but with a ready animation; imageName stays null.
     */
    public Entity( int newId, int newKind, int newType, Animation newAnimation,
            Vector theValues, Vector theBoxes, Vector theMissions,
              int effect, int effFrames )
    {
        objId = newId;
        drawKind = newKind;
        type = newType;
        sprite = newAnimation;
        x = 0;  
        y = 0;
        setValues(theValues);
        setBoxes( theBoxes );
        missions = theMissions;
    }

    
    //绘图
     public void paint( Graphics g, int mapX, int mapY )
    {
        // When GameData.isCheckValid7() returns true, nothing is drawn.
        if( GameData.isCheckValid7() )
            return;
         if (drawKind == 0) 
         {
            // Anchor 0 is treated as TOP|LEFT, the anchor of the region, so both modes place the
            // top-left corner at the map-offset position.
            if (this.drawMode == 0)
                g.drawImage(this.staticImage, this.x + mapX, this.y + mapY, 0);
            else
                g.drawRegion(this.staticImage, this.srcX, this.srcY, this.srcW,
                                this.srcH, 0, this.x + mapX, this.y + mapY, Graphics.TOP | Graphics.LEFT);                    
        } 
        else if( drawKind == 1 )
            sprite.drawFrame(g,row,col,x + mapX,y + mapY);
    }
     
    //获得，设置位置信息
    public final int getX()
    {
        return x;
    }
    public final int getY()
    {
        int y2 = 0;
        // Returns 0 instead of y whenever GameData.isCheckValid7() is true, while getX always
        // returns x.
        if( GameData.isCheckValid7() )
            y2 = 0;
        else
            y2 = y;
        return y2;
    }
    public final void setX( int newX )
    {
        this.x = newX;
    }

    public final void setY( int newY )
    {
        this.y = newY;
    }
    
    //获得层级信息
    public final int getType()
    {
        return type;
    }
    
    //获得独立编号信息
    public final int getObjId()
    {
        return objId;
    }

   
    //获得，设置数值信息
    public final void setValues( Vector newValues )
    {   
        // Clearing comes first, so values ends as a shallow copy of newValues in the same order;
        // passing this entity's own values Vector would leave it empty.
        values.removeAllElements();
        for( int i=0; i<newValues.size(); i++)
        {
            values.addElement(newValues.elementAt(i));
        }
    }
     public final String getString(int index)
    {
        // An index outside values throws ArrayIndexOutOfBoundsException.
        return values.elementAt(index).toString();
    }   
    public final int getInt(int index)
    {
        // Throws NumberFormatException when the stored text is not a decimal int, such as text
        // stored by setStringAt.
        return Integer.parseInt(values.elementAt(index).toString());
    }

    //设置，获得行动信息
    public void setRow( int newRow )
    {
        // Restarts the action at column 0 with the hold count cleared, and makes the action loop;
        // call setNextRow afterwards to move to another row when it ends.
        row = newRow;
        col = 0;
        holdTicks = 0;
        nextRow =  row;
    }
    
    public void setNextRow(int newRow)
    {
        // Takes effect only when tick passes the last column; a later setRow overwrites it with
        // the new row.
        nextRow = newRow;
    }
    
    public final int getRow()
    {
        return row;
    }
    
    //设置，获得缩放信息
    public final void setFacing( int newFacing )
    {
        facing = newFacing;
    }
    public final int getFacing()
    {
        return facing;
    }

    //获得框信息
    public final int getBoxCount()
    {
        // drawKind 1 reports one box, the sprite's box for the current row. Other kinds besides 0
        // report none, so hitTest returns false for them.
        int count = 0;
        if (drawKind == 0)
            count = boxes.size();
        else if (drawKind == 1)
            count =  1;
        
        return count;
    }
    public final int[] getBox()
    {
        int[] result = {
                        0,0,0,0
        };
        // Rows beyond collisionBoxes get an all-zero box. Otherwise the sprite's own array is returned,
        // so writing to the result changes the sprite.
        if( sprite.collisionBoxes.length > row )
            result = sprite.collisionBoxes[row];
        return result;
    }
    
    //获得当前帧的攻击框数量
   public final int getAttackBoxCount()
	{
		// Stays 0 for drawKind 0, so a caller that loops up to this count never reaches
		// getAttackBox, which needs sprite.
		int result = 0;
		if( drawKind == 1 )
			result =  sprite.getAttackCount(row,col);

		return result;
	}
   ////获得index上的攻击框信息
   public final int[] getAttackBox( int index )
   {
    // Needs drawKind 1; the sprite's getAttackBox decides which index values are valid.
    return sprite.getAttackBox( row, col, index);
   }
   public final int getAttackStage()
	{
		int rs = 0;
		// Reads row 5 of the current action's table at the current column; it throws if that table
		// has fewer than six rows or col is past its end.
		rs = ((int[][])sprite.actions.elementAt(row))[5][col];
		
		return rs;
	}
   
   //获得播放速度
   public int getSpeed()
   {
    return speed;
   }
    //设置播放速度
   public void setSpeed(int speed_)
   {
       speed = speed_;
   }

    //获得图片高度信息
   public final int getHeight()
   {
        int height = 0;
        // drawKind 1 returns 0 rather than the animation's height; drawKind 0 needs staticImage to
        // have loaded.
        if( drawKind == 0 )
            height = staticImage.getHeight();
        return height;
   }
   //设置数值
   public final void setValueAt(int index,int value)
   {
       // Stored as a decimal string to match getInt's parsing; index must already exist, because
       // setElementAt does not grow the Vector.
       values.setElementAt(Integer.toString(value), index);
   }
   public final void setStringAt(int index,String value)
   {
       values.setElementAt(value, index);
   }
   //获得记录相关
   public final Vector getRecordValues()
   {
        // Builds a new Vector from each record's element 1, so changing this list leaves records
        // intact; the elements themselves are shared.
        Vector recordValues = new Vector(0,1);

        for(int i = 0; i < records.size(); i++)
            recordValues.addElement( ((Vector)records.elementAt(i)).elementAt(1));
        return recordValues;
   }
   //获得任务信息
    public final String getMissionName(int index)
    {
        // Only the upper bound is checked, so a negative index throws from elementAt instead of
        // returning this message; the same holds for the id and status getters.
        String result = "任务索引越界";
        if( index < missions.size() )
            result = ((Vector)missions.elementAt(index)).elementAt(0).toString();
        return result;
    }
    public final int getMissionId(int index)
    {
        // 999 marks an index past the end.
        int result = 999;
        if( index < missions.size() )
            result = Integer.parseInt(((Vector)missions.elementAt(index)).elementAt(3)
                .toString());
        return result;
    }
    public final int getMissionStatus( int index)
    {
        int result = 999;
        if( index < missions.size() )
        {
            result = Integer.parseInt(((Vector)missions.elementAt(index)).elementAt(1)
                .toString());
        }
        return result;
    }
     public final String lookupString( int index, int pos )
     {
         String result = "未找到匹配项";
        // Unlike the getters above, this has no bound check, so an index past the end throws.
        Vector record = getMissionRecord(index);
        Vector vParam = (Vector)record.elementAt(2);
        for( int i=0; i<vParam.size(); i++ )
        {
            Vector param = (Vector)vParam.elementAt(i);
            if( Integer.parseInt(param.elementAt(0).toString()) == pos )
            {
               result = param.elementAt(1).toString();
               // The first param whose key equals pos wins; later duplicates are ignored.
               break;
            }
        }
        return result;
    }
    public final int lookupInt( int index,int pos )
    {
        // -999 means no param has key pos; a stored value of -999 reads the same.
        int result = -999;
        Vector record = getMissionRecord(index);
        Vector vParam = (Vector)record.elementAt(2);
        for( int i=0; i<vParam.size(); i++ )
        {
            Vector param = (Vector)vParam.elementAt(i);
            if( Integer.parseInt(param.elementAt(0).toString()) == pos )
            {
               result = Integer.parseInt(param.elementAt(1).toString());
               break;
            }
        }
         return result;
    }
     public final void setMissionCounter(int index,int pos,int value)
     {
        Vector record = getMissionRecord(index);
        Vector vParam = (Vector)record.elementAt(2);
        for( int i=0; i<vParam.size(); i++ )
        {
            Vector param = (Vector)vParam.elementAt(i);
            // Writes value as a decimal string into every param keyed 9; the pos argument plays no
            // part in the match.
            if( Integer.parseInt(param.elementAt(0).toString()) == 9 )
                param.setElementAt(Integer.toString(value), 1);
        }
     }
     public final Vector parseFirstParts( int index,int pos)
     {
        Vector record = getMissionRecord(index);
        Vector vParam = (Vector)record.elementAt(2);
        Vector parts = new Vector(0,1);
        for( int i=0; i<vParam.size(); i++ )
        {
            Vector param = (Vector)vParam.elementAt(i);
            int key = Integer.parseInt(param.elementAt(0).toString());
            // Only params keyed 5 count, and pos is not consulted. Each value adds the text before
            // its first underscore: "12_30_x" adds "12", and a value with no underscore adds
            // nothing.
            if( key == 5 )
            {
                String value = param.elementAt(1).toString();
                char[] chars = value.toCharArray();
                String fragment = "";
                int width = 0;
                int pend = 0;
                for( pend=0; pend<chars.length; pend++ )
                {
                    if( chars[pend] == '_' )
                    {
                        width++;
                        if( width == 1 )
                            parts.addElement(fragment);
                    }
                    else
                        fragment += chars[pend];
                }   
            }
        }
        return parts;
     }
     public final int parseLeadingInt( int index,int pos)
    {
        int result = -999;
        Vector record = getMissionRecord(index);
        Vector vParam = (Vector)record.elementAt(2);
        for( int i=0; i<vParam.size(); i++ )
        {
            Vector param = (Vector)vParam.elementAt(i);
            int key = Integer.parseInt(param.elementAt(0).toString());
            // Returns the integer before the first underscore of the first key-17 value that has
            // one, e.g. "40_2" gives 40. Key-17 values without an underscore are skipped, and -999
            // means none was found.
            if( key == 17 )
            {
                String value = param.elementAt(1).toString();
                char[] chars = value.toCharArray();
                String fragment = "";
                int width = 0;
                int pend = 0;
                for( pend=0; pend<chars.length; pend++ )
                {
                    if( chars[pend] == '_' )
                    {
                        return Integer.parseInt(fragment);
                    }
                     else
                        fragment += chars[pend];
                    }               
                }
        }
         return result;
    }
     public final Vector parseSecondParts( int index,int pos)
     {
        Vector record = getMissionRecord(index);
        Vector vParam = (Vector)record.elementAt(2);
        Vector parts = new Vector(0,1);
        for( int i=0; i<vParam.size(); i++ )
        {
            Vector param = (Vector)vParam.elementAt(i);
            int key = Integer.parseInt(param.elementAt(0).toString());
            // Also keyed 5, but this collects the text between the first and second underscores:
            // "12_30_x" adds "30", and a value with fewer than two underscores adds nothing.
            if( key == 5 )
            {
                String value = param.elementAt(1).toString();
                char[] chars = value.toCharArray();
                String fragment = "";
                int width = 0;
                int pend = 0;
                for( pend=0; pend<chars.length; pend++ )
                {
                    if( chars[pend] == '_' )
                    {
                        width++;
                        if( width == 2 )
                            parts.addElement(fragment);
                    }
                    else if( width == 1)
                        fragment += chars[pend];
                }
            }
        }
        return parts;
    }
     
     public final int parseSecondInt( int index,int pos)
     {
        int result = -999;
        Vector record = getMissionRecord(index);
        Vector vParam = (Vector)record.elementAt(2);
        for( int i=0; i<vParam.size(); i++ )
        {
            Vector param = (Vector)vParam.elementAt(i);
            int key = Integer.parseInt(param.elementAt(0).toString());
            // Here the key is pos itself. Returns the integer between the first two underscores of
            // the first matching value that has two, e.g. "12_30_x" gives 30. An empty middle such
            // as "1__2" makes parseInt throw.
            if( key == pos )
            {
                String value = param.elementAt(1).toString();
                char[] chars = value.toCharArray();
                String fragment = "";
                 int width = 0;
                int pend = 0;
                for( pend=0; pend<chars.length; pend++ )
                {
                    if( chars[pend] == '_' )
                    {
                        width++;
                        if( width == 2 )
                        {
                            return Integer.parseInt(fragment);
                        }
                    }
                    else if( width == 1)
                        fragment += chars[pend];
                    }
                }
        }
        return result;
    }
     public final String parseTail( int index,int pos)
     {
        String result = "";
        Vector record = getMissionRecord(index);
        Vector vParam = (Vector)record.elementAt(2);
        for( int i=0; i<vParam.size(); i++ )
        {
            Vector param = (Vector)vParam.elementAt(i);
            int key = Integer.parseInt(param.elementAt(0).toString());
            // Keyed 8: appends every non-underscore character after the second underscore, from
            // every param with that key, so "a_b_c_d" yields "cd".
            if( key == 8 )
            {
                String value = param.elementAt(1).toString();
                char[] chars = value.toCharArray();
                int width = 0;
                int pend = 0;
                for( pend=0; pend<chars.length; pend++ )
                {
                    if( chars[pend] == '_' )
                        width++;
                    else 
                    {
                        if(  width >= 2 )
                            result +=chars[pend];
                    }
                }
            }
        }
        // An empty result becomes the not-found text, whether no key-8 param exists or nothing
        // follows its second underscore.
        if( result.equals("") )
            result = "未找到";
      return result;
    }
    //判断相关
    public final boolean isMissionReady(int index)
    {
        // Status 2 (accepted) is reported by none of the ready, handed-in or pending checks.
        boolean result = false;
        if( index < missions.size() )
        {
            int status = Integer.parseInt(((Vector)missions.elementAt(index)).elementAt(1)
                .toString());
            if( status == 1 )
                result = true;
        }
        return result;
    }
    /**
     * Status 3 counts as handed in.
     */
    public final boolean isMissionHandedIn(int index)
    {
        boolean result = false;
        if( index < missions.size() )
        {
            int status = Integer.parseInt(((Vector)missions.elementAt(index)).elementAt(1)
                .toString());
            if( status == 3 )
                result = true;
        }
        return result;
    }
    public final boolean isMissionPending(int index)
    {
        boolean result = false;
        if( index < missions.size() )
        {
            int status = Integer.parseInt(((Vector)missions.elementAt(index)).elementAt(1)
                .toString());
            if( status == 0 )
                result = true;
        }
       return result;
    }
    //设置相关
    public final void markMissionReady(int index)
    {
        // Writes status 1 as the string "1" so the parseInt readers see it. missions may be shared
        // with copies and with the constructor's Vector, so the change shows there too.
        if( index < missions.size() )
            ((Vector)missions.elementAt(index)).setElementAt(Integer.toString(1), 1);
        else
           System.out.println("setMissionComplete(int index)越界");
    }
	public final void resetMission(int index)
    {
		Object obj = null;
        // When GameData.isCheckValid16() is true, the status is left unchanged; otherwise it goes
        // back to 0 (offered).
        if( GameData.isCheckValid16() )
            obj = null;
        else if( index < missions.size() )
           ((Vector)missions.elementAt(index)).setElementAt(Integer.toString(0),1);
        else
            System.out.println("setMissionUnComplete(int index)越界");
    } 
        
     //和其它实体碰撞测试相关   
    public final boolean hitTest(int x, int y, int w, int h) 
    {
        int count = 0;
        int left=0;
        int top=0;
        int right=0;
        int bottom=0;
        // Uses only the first box: boxes element 0 for drawKind 0, or the sprite's box for the
        // current row for drawKind 1; entries [0] and [1] offset from x and y, [2] and [3] give
        // width and height.
        count = getBoxCount();
        if( 0 >= count )
            return false;
        
        if (this.drawKind == 0) 
        {
            int[] data = (int[]) this.boxes.elementAt(0);
            left = this.x + data[0];
            top = this.y + data[1];
            right = left + data[2];
            bottom = top + data[3];
        } 
        else if (drawKind == 1) 
        {
            int[] data = this.getBox();
            left = this.x + data[0];
            top = this.y + data[1];
            right = left + data[2];
            bottom = top + data[3];
        }

        return Entity.overlaps(x, y, w, h, left, top, right, bottom);
    }   
    //判断碰撞
    public final boolean hitTestDefence(int x, int y, int w, int h)
    {
        int count = 0;
        int left=0;
        int top=0;
        int right=0;
        int bottom=0;
        if( this.drawKind == 1 )
            count = this.sprite.defenceRects[this.row][this.col].length;
        
        if( 0 >= count )
            return false;
        
        if( this.drawKind == 1 )
        {
            int data[] = {
                            0,0,0,0
            };
            if( this.sprite.defenceRects[this.row][this.col].length > 0 )
                data = this.sprite.defenceRects[this.row][this.col][0];
            left = this.x + data[0];
            top = this.y + data[1];
            right = left + data[2];
            bottom = top + data[3];
        }
        return Entity.overlaps(x, y, w, h, left, top, right, bottom);
    }

   private static boolean overlaps(int x1, int y1, int w1, int h1, int left, int top, int right, int bottom) 
    {
        // The caller's rectangle comes as position and size, the other as edges. A caller width
        // under 2, or an absolute right edge under 2, never hits. Edges that only touch still
        // count: caller 0,0,10,10 against left 10, top 0, right 20, bottom 10 passes every test
        // and returns true.
        if( w1 < 2 )
            return false;
        if( right < 2 )
            return false;
        if( x1 + w1 < left )
            return false;
        if( x1 > right )
            return false;
        if( y1 + h1 < top )
            return false;
        if( y1 > bottom )
            return false;
        return true;
   }
   
     private void setBoxes(Vector newBoxes) 
        {
            
            this.boxes.removeAllElements();
            for(int i = 0; i < newBoxes.size(); ++i) 
            {
                // Copies the first four ints of each box into a new array, so later writes to the
                // caller's arrays do not reach boxes; each box needs at least four entries.
                int[] data = (int[]) newBoxes.elementAt(i);
                int[] data2 = new int[] 
                {data[0], data[1], data[2],
                data[3]};
                this.boxes.addElement(data2);
            }

    }
      private Vector getMissionRecord(int index)
    {
        // No bounds check: callers pass index straight through, so an out-of-range index throws
        // here.
        return (Vector)missions.elementAt(index);
    }
     //删除任务
    public final void removeMission(int index)
    {
        // Later missions shift down by one, so any index past it now names the next mission;
        // entities that share this Vector lose the mission too.
        if( index < missions.size() )
            missions.removeElementAt(index);
        else
           System.out.println("removeMission(int index)越界");
    }
    
    //动画帧更新
   public void tick( long delta )
    {
        if( drawKind == 1 )
        {
            // Row 1 of the action table holds the hold count for each column: with a hold of 2 the
            // column lasts three ticks, two that only count up and one that advances.
            if( holdTicks <((int[][])sprite.actions.elementAt(row))[1][col] )
            {
                holdTicks++;
                return;
            }
            else
            {
                // The column count comes from table row 0; after the last column the entity
                // switches to nextRow through setRow.
                if( col >= ((int[][])sprite.actions.elementAt(row))[0].length-1 )
                {
                    // setRow resets col and holdTicks and sets nextRow to the new row, so that row
                    // loops unless setNextRow is called again.
                    setRow( nextRow  );
                }
                else
                {
                   findNext(((int[][])sprite.actions.elementAt(row))[3][col]);
                   col ++;
                   holdTicks = 0;
               }
           }
       }
    }
    public final boolean isLastFrame()
    {
        // Needs drawKind 1, since sprite is used without a check.
        return sprite.isLastFrame(row,col);
    }
   
    public Entity findNext(int next) 
    {
        // tick calls this with the table row 3 value each time a column advances; here it returns
        // null and changes nothing, and a subclass can override it.
        return null;
    }
    
    static String readUtf( DataInputStream dis )
    {
        // On IOException the error is printed and the initial text "good" is returned instead.
        String result ="good";
        try{
            result = dis.readUTF();
        }
        catch(IOException e)
        {
            System.out.println("Error on loadUTF: "+e);
        }
        return result;
    }
    int readShort( DataInputStream dis )
    {
    	int result=0;
        try{
            // Reads four bytes but keeps only the last two as a big-endian value with the third
            // byte signed: 00 00 01 2C gives 300, and 00 00 FF 00 gives -256. On failure it
            // returns 0.
            byte[] buf = new byte[4];
            dis.readFully(buf);
            result = ( buf[2]<<8 | (0xff & (int)buf[3])); 
        }
        catch(IOException e)
        {
        	result=0;
            System.out.println("Error on loadBytes: "+e);
        }
        return result;
    }
}
