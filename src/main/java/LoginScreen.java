/*
 * Runs the pre-game flow of a mobile game client: a scrolling start menu, login and registration
 * forms, server and zone choice, loading of shared tables, and the character list, creation and
 * deletion screens. The inherited `state` field picks which screen showScreen builds, which branch
 * paintScreen draws each frame and which branch handleCommand runs. paintScreen ends most frames
 * with handleKeys, which turns the key state into handleCommand calls with a key code. Server
 * traffic goes through openScreen and sendRequest with lists of outgoing and expected command
 * numbers; writePacket builds each outgoing body from this object's fields, and readPacket stores
 * each reply back into them, into DataUtil or into the Player. The server list and the last login
 * are cached in the record stores "loginServerList" and "loginUerData" by saveServerList and
 * saveUserData, and loadSavedData reads them back.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class LoginScreen extends GameScreen {
    /**
     * Platform code written as the first short of commands 41, 42 and 43 in writePacket. The
     * constructor sets it to 2 and nothing here changes it.
     */
    private short platform;
    private String siteName;
    /**
     * Screen-10 position of the lower scroll arrow. showScreen(10) sets index 0 to x and index 1
     * to y, and paintScreen reads only those two of the four entries.
     */
    public int[] endPos;
    /**
     * Screen-10 position of the upper scroll arrow, set and read the same way as endPos.
     */
    public int[] startPos;
    /**
     * Text read from reply 32856 when its update flag is nonzero. Confirming the update notice
     * (item 15) passes it to openUrl.
     */
    private String notice;
    /**
     * Result code of the latest registration, creation, deletion or player reply, with 0 meaning
     * success. drawStateContent (state 7) and handleAction (done state 5) turn it into a message.
     */
    private int resultCode;
    /**
     * Set by returnToLogin. The next showScreen(1) consumes it: it submits the saved credentials
     * once if both are non-empty, then clears the flag in either case.
     */
    private boolean loginPending;
    /**
     * Update flag from reply 32856. A nonzero value keeps handleAction from moving on to screen 9
     * and makes the notice dialog open notice. handleCommand resets it to 0 when that dialog
     * closes.
     */
    private int updateFlag = 0;
    /**
     * Gates the registration and quick-registration entries, which show an alert while it is
     * false. Only the constructor sets it, and it sets it to true.
     */
    private boolean featuresOpen;
    /**
     * Outcome of the latest registration reply. It starts true, and it decides whether the confirm
     * button on screen 7 leads back to the registration form or on to the login form.
     */
    private boolean loginOk;
    /**
     * Set by creation reply 33794 on success. handleAction appends currentChar to chars only while
     * it is true.
     */
    private boolean slotReady;
    public String passwordMask;
    /**
     * Index into menuLabels of the highlighted start-menu entry. It is kept within 0 to length-1
     * by wrapping in both directions.
     */
    private int cursor;
    /**
     * Index into menuLabels of the entry shown in the first of the three visible rows. Rows 1 and
     * 2 show the next entries modulo the label count.
     */
    private int topIndex;
    /**
     * Number of characters packed at the front of chars, from 0 to 3. Entries from charCount on
     * are null.
     */
    private int charCount;
    /**
     * Number of servers in the latest list reply, and the length of newServers.
     */
    private int listServerCount;
    /**
     * Length of servers and serverGroups after a load or merge. loadSavedData assigns it twice,
     * once for each count it reads from the store.
     */
    private int savedServerCount;
    /**
     * Number of groups in the latest list reply, and the length of newGroups before saveServerList
     * compacts them.
     */
    private int groupCount;
    /**
     * Card being created on screen 5 or chosen on screen 4. Commands 1026, 1027 and 1029 are built
     * from it, and the delete confirmation draws it.
     */
    public CharacterCard currentChar;
    /**
     * Three character slots filled from reply 33793 and packed at the front. Deletion shifts later
     * cards down and creation appends at charCount.
     */
    private CharacterCard[] chars;
    /**
     * Id of the chosen server, matched against ShortListRecord.value rather than used as an array
     * index. -1 means no server is chosen, and saveUserData persists the value.
     */
    public int selectedServerId;
    /**
     * Cached servers. servers[i] describes the server of serverGroups[i]; findServerById and the
     * server list both rely on this pairing.
     */
    private ServerInfo[] servers;
    /**
     * Servers from the latest list reply 32771, held until saveServerList merges them into
     * servers.
     */
    private ServerInfo[] newServers;
    /**
     * One record per server: value is the server id, flag indexes statusLabels, and values holds
     * one load index per zone into serverLoadLabels.
     */
    private ShortListRecord[] serverGroups;
    private String[] statusLabels;
    /**
     * Groups from the latest list reply. saveServerList compacts them in place and writes them to
     * storage.
     */
    private ShortListRecord[] newGroups;
    /**
     * The six start-menu labels. loadSavedData creates them lazily and releaseResources drops
     * them; the cursor and window arithmetic wrap modulo their count.
     */
    private String[] menuLabels;
    /**
     * Zone index chosen on screen 6, sent as a byte with command 1029.
     */
    public int selectedSlot;
    private String[] serverLoadLabels;
    private int sessionId;
    String password;
    private String confirmPassword;
    String userName;

    /**
     * Starts with no server chosen (-1), empty credentials, no characters and the registration
     * features enabled. menuLabels and the shared images are left for loadSavedData to create.
     */
    public LoginScreen(ResourceCache cache) {
        super(cache);
        this.platform = 2;
        this.sessionId = 0;
        this.userName = "";
        this.password = "";
        this.confirmPassword = "";
        this.savedServerCount = 0;
        this.groupCount = 0;
        this.listServerCount = 0;
        this.selectedServerId = -1;
        this.selectedSlot = 0;
        this.charCount = 0;
        this.slotReady = false;
        this.loginPending = false;
        this.loginOk = true;
        // Indexed by the per-zone load values of a server group (see buildGroupLabels). Screen 6
        // lets a zone be entered only when its value is below 3, so a zone showing the last label
        // here cannot be entered.
        this.serverLoadLabels = new String[]{"Thong suot", "Tong", "Qua tai", "Toan"};
        // Indexed by a group's flag in buildServerLabels, which adds the label in parentheses
        // after each server name.
        this.statusLabels = new String[]{"Tong", "Bam OK", "Pause", "Out"};
        // Nineteen asterisks. The password fields cap input at 15 characters, so the prefix
        // paintScreen takes to mask a password stays within this string.
        this.passwordMask = "*******************";
        // Title passed to drawPanel when showScreen(10) builds the help panel.
        this.siteName = "WEBSITE portal.example";
        this.startPos = new int[4];
        this.endPos = new int[4];
        this.featuresOpen = true;
    }

    /**
     * Checks the name typed into item 4 of the creation screen. If it has 1 to 6 characters, the
     * name and the frames of option boxes 93 and 94 are copied into currentChar and creation
     * command 1026 is sent, waiting for reply 33794. An empty name or one longer than six
     * characters raises an alert and leaves the screen as it is. The other look choices were
     * already applied to currentChar as their boxes changed.
     */
    private void submitCharacterName() {
        String name = GameScreen.game.menu.find((byte)4).text;
        int length = name.length();
        if (name != null && length != 0) {
            // Example: "abc" passes and "abcdefg" (7 characters) gets the length alert. The
            // creation screen's name field is also capped at 6 in showScreen(5).
            if (length >= 0 && length <= 6) {
                this.currentChar.name = name;
                // An OptionBox frame is the index of the option it currently shows; for example,
                // frame 1 on the two-entry gender box is its second label.
                this.currentChar.gender = (byte)((OptionBox)GameScreen.game.menu.find((byte)93)).frame;
                this.currentChar.hairStyle = (byte)((OptionBox)GameScreen.game.menu.find((byte)94)).frame;
                // The level is set here, so the card shows level 1 once handleAction adds it to
                // chars after a successful reply.
                this.currentChar.level = 1;
                // Returns to the slot list once the request completes. writePacket serialises
                // currentChar for 1026, and readPacket(33794) stores the new id and sets
                // slotReady.
                super.openScreen((byte)4, new int[]{1026}, new int[]{33794});
                return;
            }
            DataUtil.showAlert("Ten chieu dai khong hop le");
            return;
        }
        DataUtil.showAlert("Ten khong duoc trong");
    }

    /**
     * Reads the account name and password from fields 4 and 5, then checks them and the chosen
     * server. It then contacts that server and opens screen 9 with login command 86, expecting the
     * login reply 32855 and the zone-load reply 32864. A restricted name with pending data is
     * diverted to game screen 7 instead. When validation fails nothing more happens, because the
     * validators raise their own alerts.
     */
    private void submitLogin() {
        this.userName = GameScreen.game.menu.find((byte)4).text;
        this.password = GameScreen.game.menu.find((byte)5).text;
        // names of the form tgm00..tgm99 skip the pending check
        boolean restricted = true;
        if (this.userName != null) {
            char[] letters = this.userName.toCharArray();
            // Only a name of exactly five characters, "tgm" followed by two ASCII digits,
            // qualifies. For example, "tgm07" clears restricted, while "tgm7" and "TGM07" do not.
            if (this.userName.length() == 5 && letters[0] == 't' && letters[1] == 'g' && letters[2] == 'm'
                    && letters[3] >= '0' && letters[3] <= '9' && letters[4] >= '0' && letters[4] <= '9') {
                restricted = false;
            }
        }

        // The typed credentials have already been copied into userName and password at this point,
        // even though the login is diverted.
        if (restricted && DataUtil.hasPending()) {
            GameScreen.game.goTo((byte)7);
            return;
        }

        if (isValidUserName(this.userName) && isValidPassword(this.password)) {
            // selectedServerId is an id, not an index; findServerById maps it through
            // serverGroups. An id saved from an older list that is no longer present falls through
            // to the alert below.
            if (this.selectedServerId >= 0 && this.findServerById(this.selectedServerId) != null) {
                ServerInfo server = this.findServerById(this.selectedServerId);
                DataUtil.connection.open(new StringBuffer().append("socket://").append(server.host).append(":")
                        .append(server.port).toString(), server.region);
                DataUtil.connection.close();
                // writePacket(86) serialises userName and password, so both must be assigned
                // before this call, as they are at the top of this method.
                super.openScreen((byte)9, new int[]{86}, new int[]{32855, 32864});
                return;
            }
            DataUtil.showAlert("Chua chon Server");
        }
    }

    /**
     * Clears the session's pending data and listen count and switches the game back to the login
     * scene. Setting loginPending makes the next showScreen(1) submit the saved credentials once.
     */
    public final void returnToLogin() {
        Session.pendingData = null;
        Session.listenCount = 0;
        GameScreen.game.changeScene(GameScreen.game.loginScene, (byte)1, (byte)-1);
        this.loginPending = true;
    }

    /**
     * Guards every length read from the network before it sizes an array or a loop. Negative
     * values and values above limit throw IOException, which propagates out of readPacket. With
     * Integer.MAX_VALUE as the limit only negative counts fail; a count byte of 0xFF reads as -1
     * and fails as well.
     */
    private static void checkCount(int count, int limit) throws IOException {
        if (count < 0 || count > limit) {
            throw new IOException("Invalid count");
        }
    }

    /**
     * Accepts 1 to 15 characters taken only from ASCII letters, digits and underscore. An empty
     * text or an illegal character raises an alert and returns false; an over-long text returns
     * false with no alert. Example: "Pass_12" passes, and "pass word" fails at the space.
     */
    private static boolean isValidPassword(String text) {
        char[] letters = text.toCharArray();
        if (text.length() == 0) {
            DataUtil.showAlert("MK khong duoc trong");
            return false;
        }

        // No alert for this case. The password fields built in showScreen already stop input at 15
        // characters.
        if (text.length() > 15) {
            return false;
        }

        int length = text.length();

        // Each character must lie in a-z, A-Z or 0-9, or be '_'. Accented letters, spaces and
        // punctuation all fail.
        for (int i = 0; i < length; ++i) {
            if ((letters[i] < 'a' || letters[i] > 'z')
                    && (letters[i] < 'A' || letters[i] > 'Z') && letters[i] != '_'
                    && (letters[i] < '0' || letters[i] > '9')) {
                DataUtil.showAlert("Mat khau bat hop phap");
                return false;
            }
        }

        return true;
    }

    /**
     * Same rules as isValidPassword, but with a 12-character limit and its own alert texts. For
     * example, "player_01" passes and an empty name raises the empty-name alert.
     */
    private static boolean isValidUserName(String text) {
        char[] letters = text.toCharArray();
        if (text.length() == 0) {
            DataUtil.showAlert("ID khong duoc trong");
            return false;
        }

        // Matches the 12-character cap of the account-name fields that showScreen builds.
        if (text.length() > 12) {
            return false;
        }

        int length = text.length();

        for (int i = 0; i < length; ++i) {
            if ((letters[i] < 'a' || letters[i] > 'z') && (letters[i] < 'A' || letters[i] > 'Z')
                    && letters[i] != '_' && (letters[i] < '0' || letters[i] > '9')) {
                DataUtil.showAlert("Nguoi su dung bat hop phap");
                return false;
            }
        }

        return true;
    }

    /**
     * Draws every menu item once in the current state's style, straight after showScreen has added
     * them; paintScreen adds the parts that change from frame to frame.
     */
    private void drawItems() {
        int count = GameScreen.game.menu.count();

        for (int i = 0; i < count; ++i) {
            // Types 9 and 10 are skipped in this one-time pass. drawItemByState draws them through
            // drawCursor and drawHint when the paintScreen branches ask for them each frame.
            if (GameScreen.game.menu.get(i).type != 9 && GameScreen.game.menu.get(i).type != 10) {
                this.drawItemByState(GameScreen.game.getGraphics(), GameScreen.game.menu.items[i]);
            }
        }
    }

    /**
     * Draws the same wait box for every kind: the listed kinds and any other value share the
     * default branch.
     */
    public final void drawLoading(Graphics g, byte kind) {
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 6:
            default:
                g.setColor(66, 8, 7);
                g.fillRect(60, 128, 120, 64);
                DataUtil.drawText(g, "Dang tai . . .", 120, 144, 16777215, 1, 17);
                DataUtil.drawText(g, "Xin cho", 120, 164, 16777215, 1, 17);
        }
    }

    /**
     * Draws one of the three visible start-menu rows. Types 0, 1 and 2 show the labels at
     * topIndex, topIndex+1 and topIndex+2 modulo the label count, and any other type shows label
     * 0.
     */
    private void drawMenuItem(Graphics g, MenuItem item) {
        int index = 0;
        int color = 9078922;
        switch (item.type) {
            case 0:
                index = this.topIndex;
                break;
            case 1:
                // Example with six labels and topIndex 5: row 0 shows label 5, row 1 label 0, and
                // row 2 label 1.
                index = (this.topIndex + 1) % this.menuLabels.length;
                break;
            case 2:
                index = (this.topIndex + 2) % this.menuLabels.length;
                break;
            default:
                break;
        }

        // The row whose label index equals cursor gets the highlight colour and the selection
        // image behind its text.
        if (this.cursor == index) {
            color = 7798801;
            GameScreen.game.selectImage.draw(g, item.posX + 32, item.posY + 58, 17);
        }

        DataUtil.drawSmallText(g, this.menuLabels[index], item.posX + 32, item.posY + 58 + 5, color, 1, 17);
    }

    /**
     * Draws the static header or frame of a screen once, after showScreen has added its items.
     * States without a branch draw nothing beyond setting the font.
     */
    private void drawStateContent(Graphics g) {
        g.setFont(ResourceCache.font);
        switch (this.state) {
            case 2:
                DataUtil.drawText(g, "Dang ky moi", 88, 11, 14200705, 1, 17);
                return;
            case 3:
                g.setColor(94, 11, 11);
                g.drawRect(10, 4, 157, 53);
                g.setColor(214, 214, 214);
                g.drawRect(11, 5, 155, 51);
                g.setColor(235, 235, 235);
                g.drawRect(12, 6, 153, 49);
                DataUtil.drawText(g, "Lan Dang Nhap", 88, 15, 6163211, 1, 17);
                return;
            // Three slot boxes are drawn 60 pixels apart at y 24, 84 and 144, the rows where
            // showScreen(4) places its slot buttons. Only the first charCount boxes get a name,
            // level and image.
            case 4: {
                String[] zodiacNames = new String[]{"Bach duong", "Taurus", "Tau", "Ung thu", "Leo", "Xu nu",
                        "Ao Nguc", "Cong", "Ban cung", "De ngo", "Bao binh", "Chom sao song ngu"};
                DataUtil.drawText(g, "Chon 1 nhan vat", 88, 5, 0, 1, 17);
                int y = 24;

                for (int slot = 0; slot < 3; ++slot) {
                    g.setColor(16777215);
                    g.fillRect(64, y, 105, 58);
                    g.setColor(177, 104, 26);
                    g.drawRect(64, y, 105, 58);
                    if (slot < this.charCount) {
                        g.setFont(ResourceCache.font);
                        DataUtil.createLabel(this.chars[slot].name, 10, new int[]{0}).draw(g, 74, y + 7, 20);
                        DataUtil.icons.drawIcon(g, 74, y + 24, 45, 20);
                        DataUtil.drawFontText(g, GameScreen.game.fonts, this.chars[slot].level, 84, y + 24, 65280, 20);
                        // hairStyle was taken from option box 94's frame at creation. It indexes
                        // the same ResourceCache.tables images that the creation screen draws for
                        // that box.
                        ResourceCache.tables[this.chars[slot].hairStyle].draw(g, 74, y + 37, 20);
                    }

                    y += 60;
                }

                return;
            }
            // Depends on selectedServerId naming a listed server. loadGameData reaches this screen
            // only after a login that submitLogin started for an id that findServerById resolved.
            case 6:
                g.setColor(122, 69, 10);
                g.drawString(this.findServerById(this.selectedServerId).name, 88, 5, 17);
                return;
            case 7: {
                g.setColor(255, 243, 225);
                g.fillRect(18, 18, 150, 120);
                g.setColor(61, 7, 6);
                g.drawRect(18, 18, 150, 120);
                String message;
                // resultCode comes from the registration reply 32769 or the quick-registration
                // reply 32770. Code 0 lists the account name and password; after quick
                // registration these are the ones the server sent back.
                switch (this.resultCode) {
                    case 0:
                        DataUtil.drawText(g, "TK:", 44, 66, 8013066, 1, 17);
                        DataUtil.drawText(g, "Mat khau:", 44, 97, 8013066, 1, 17);
                        DataUtil.drawText(g, this.userName, 60, 66, 8013066, 1, 20);
                        DataUtil.drawText(g, this.password, 60, 97, 8013066, 1, 20);
                        message = "Dang Ky Thanh Cong";
                        break;
                    case 4:
                        message = "TK Hien co";
                        break;
                    case 5:
                        message = "TK bat hop phap";
                        break;
                    case 6:
                        message = "MK Khong hop le";
                        break;
                    case 9:
                        message = "TK co chua dau cach";
                        break;
                    case 10:
                        message = "MK Chua dau cach";
                        break;
                    case 11:
                        message = "TK Chieu dai bat hop phap";
                        break;
                    case 12:
                        message = "Chieu dai MK khong dung";
                        break;
                    case 15:
                        message = "Khong duoc dat toan la chu so";
                        break;
                    default:
                        message = "TK dang ky that bai";
                        break;
                }

                DataUtil.drawText(g, message, 88, 30, 8013066, 1, 17);
                return;
            }
            // Only showScreen(11) reaches this branch from this class, after adding the
            // full-screen item 35 whose box is filled here.
            case 10:
            case 11: {
                Sprite field = GameScreen.game.menu.find((byte)35);
                g.setColor(16773069);
                g.fillRect(field.box[0], field.box[1], field.box[2], field.box[3]);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Per-frame painter for state 5, the creation screen. It draws the name text, then the five
     * option boxes with their arrows while a box is open, then the animated preview of
     * currentChar, the dialogs and the menu, and finally processes keys through handleKeys.
     */
    private void drawCharacterCreate(Graphics g) {
        GameScreen.game.prepare(g, 16777215);
        if (GameScreen.game.menu.find((byte)9) != null) {
            this.drawItemByState(g, GameScreen.game.menu.find((byte)9));
        }

        if (GameScreen.game.menu.find((byte)9) != null) {
            this.drawItemByState(g, GameScreen.game.menu.find((byte)10));
        }

        SoftKeyBar.draw(g, "Chon", "Huy");
        int count = GameScreen.game.menu.count();

        for (int i = 0; i < count; ++i) {
            Sprite item = GameScreen.game.menu.get(i);
            // Type 4 is the name field. Its text is drawn 5 pixels right of and 3 pixels below the
            // corner of the field's frame.
            if (item.type == 4) {
                g.setColor(5592405);
                g.drawString(item.text, item.copyFrame(0)[0] + 5, item.copyFrame(0)[1] + 3, item.alignFlags);
            } else {
                switch (item.type) {
                    case 93: {
                        OptionBox box = (OptionBox)item;
                        // While a box is open, arrows are drawn at the right edge of frame 1 and
                        // the left edge of frame 2, marking that the left and right keys step its
                        // value in handleCommand (state 5).
                        if (box.open) {
                            int[] right = box.copyFrame(1);
                            DataUtil.icons.drawArrow(g, right[0] + right[2], right[1], 3, 0);
                            int[] left = box.copyFrame(2);
                            DataUtil.icons.drawArrow(g, left[0], left[1], 4, 0);
                        }

                        int[] frame = box.copyFrame(0);
                        g.setColor(16777215);
                        g.fillRect(frame[0], frame[1], frame[2], frame[3]);
                        g.setColor(177, 104, 26);
                        g.drawRect(frame[0], frame[1], frame[2], frame[3]);
                        DataUtil.drawText(g, box.labels[box.frame], frame[0] + 6, frame[1] + 2, 0, 1, 20);
                        // Frame 0 picks icon 14 and any other frame picks icon 13, drawn beside
                        // the box's label.
                        int icon = box.frame == 0 ? 14 : 13;
                        DataUtil.icons.drawIcon(g, frame[0] + frame[2] - 6, frame[1] + 2, icon, 24);
                        break;
                    }
                    case 94: {
                        OptionBox box = (OptionBox)item;
                        if (box.open) {
                            int[] right = box.copyFrame(1);
                            DataUtil.icons.drawArrow(g, right[0] + right[2], right[1], 3, 0);
                            int[] left = box.copyFrame(2);
                            DataUtil.icons.drawArrow(g, left[0], left[1], 4, 0);
                        }

                        int[] frame = box.copyFrame(0);
                        g.setColor(16777215);
                        g.fillRect(frame[0], frame[1], frame[2], frame[3]);
                        g.setColor(177, 104, 26);
                        g.drawRect(frame[0], frame[1], frame[2], frame[3]);
                        DataUtil.drawText(g, box.labels[box.frame], frame[0] + 6, frame[1] + 2, 0, 1, 20);
                        // Draws the image for the box's current frame from ResourceCache.tables.
                        // The same index later becomes the card's hairStyle.
                        ResourceCache.tables[box.frame].draw(g, frame[0] + frame[2] - 6, frame[1] + 3, 24);
                        break;
                    }
                    case 95:
                    case 96:
                    case 97: {
                        OptionBox box = (OptionBox)item;
                        if (box.open) {
                            int[] right = box.copyFrame(1);
                            DataUtil.icons.drawArrow(g, right[0] + right[2], right[1], 3, 0);
                            int[] left = box.copyFrame(2);
                            DataUtil.icons.drawArrow(g, left[0], left[1], 4, 0);
                        }

                        int[] frame = box.copyFrame(0);
                        // The frame plus one is centred in the box, so frame 0 shows as 1 and
                        // frame 3 as 4, whatever labels the box holds.
                        DataUtil.drawFontText(g, GameScreen.game.fonts, box.frame + 1, frame[0] + (frame[2] >> 1),
                                frame[1] + 5, 16777215, 17);
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        // The preview is drawn and advanced one animation step per painted frame, so a look change
        // made in handleCommand shows on the next frame.
        this.currentChar.drawPreview(g, 160, 220);
        this.currentChar.tick();
        DataUtil.drawDialogs(g);
        GameScreen.game.menu.paint(g);
        GameScreen.game.refresh();
        this.handleKeys();
    }

    /**
     * Draws one menu item in the style of the current state, chosen by the item's type; types not
     * listed for a state draw nothing. Types 9 and 10 are drawn as cursor and hint in states 1 to
     * 8. State 0 draws nothing here, because drawMenuItem paints its rows each frame.
     */
    private void drawItemByState(Graphics g, Sprite item) {
        switch (this.state) {
            case 0:
                return;
            case 1:
                switch (item.type) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    // State-1 buttons use icon 6 as a background and centre their text
                    // horizontally, 3 pixels below the top edge.
                    case 11: {
                        MenuItem button = (MenuItem)item;
                        DataUtil.icons.drawIcon(g, button.box[0], button.box[1], 6, 20);
                        DataUtil.drawText(g, button.text, button.box[0] + (button.box[2] >> 1), button.box[1] + 3,
                                8013066, 1, 17);
                        return;
                    }
                    case 4:
                    case 5:
                        item.paintOverlay(g);
                        return;
                    case 9:
                        ((MenuItem)item).drawCursor(g);
                        return;
                    case 10:
                        ((MenuItem)item).drawHint(g);
                        return;
                    default:
                        return;
                }
            case 2:
                switch (item.type) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        ((MenuItem)item).drawButton(g);
                        return;
                    case 4:
                    case 5:
                    case 14:
                        item.paintOverlay(g);
                        return;
                    case 9:
                        ((MenuItem)item).drawCursor(g);
                        return;
                    case 10:
                        ((MenuItem)item).drawHint(g);
                        return;
                    default:
                        return;
                }
            case 3:
                switch (item.type) {
                    case 0:
                        g.setColor(122, 69, 10);
                        g.drawString(item.text, item.box[0] + (item.box[2] >> 1), item.box[1] + 2, 17);
                        return;
                    case 9:
                        ((MenuItem)item).drawCursor(g);
                        return;
                    case 10:
                        ((MenuItem)item).drawHint(g);
                        return;
                    // Type 90 is the server list. This draws its backdrop and a title bar 33
                    // pixels in from the left edge; the entries themselves come from
                    // ListBox.drawList each frame.
                    case 90:
                        g.setColor(255, 239, 205);
                        g.fillRect(item.box[0], item.box[1], item.box[2], item.box[3]);
                        g.setColor(208, 177, 144);
                        g.fillRect(item.box[0] + 33, item.box[1] + 5, 91, 21);
                        DataUtil.drawText(g, "D.S Server", item.box[0] + (item.box[2] >> 1), item.box[1] + 10,
                                16777215, 1, 17);
                        return;
                    default:
                        return;
                }
            case 4:
                switch (item.type) {
                    case 0:
                    case 1:
                    case 2:
                        g.setColor(16777215);
                        g.fillRect(item.box[0], item.box[1], item.box[2], item.box[3]);
                        g.setColor(177, 104, 26);
                        g.drawRect(item.box[0], item.box[1], item.box[2], item.box[3]);
                        // Every slot box gets the create label. paintScreen later paints over the
                        // inside of each slot that holds a character, so the label stays visible
                        // only on empty slots.
                        DataUtil.drawText(g, "Tao", item.box[0] + (item.box[2] >> 1), item.box[1] + 10, 8013066, 1, 17);
                        DataUtil.drawText(g, "Nhan vat", item.box[0] + (item.box[2] >> 1), item.box[1] + 31, 8013066,
                                1, 17);
                        return;
                    case 8:
                        item.paint(g);
                        return;
                    case 9:
                        ((MenuItem)item).drawCursor(g);
                        return;
                    case 10:
                        ((MenuItem)item).drawHint(g);
                        return;
                    default:
                        return;
                }
            case 5:
                switch (item.type) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 11:
                        DataUtil.drawText(g, item.text, item.box[0] + (item.box[2] >> 1), item.box[1] + 3, 0, 1, 17);
                        item.paintOverlay(g);
                        return;
                    case 4:
                        item.paintOverlay(g);
                        return;
                    case 9:
                        ((MenuItem)item).drawCursor(g);
                        return;
                    case 10:
                        ((MenuItem)item).drawHint(g);
                        return;
                    default:
                        return;
                }
            case 6:
                switch (item.type) {
                    case 9:
                        ((MenuItem)item).drawCursor(g);
                        return;
                    case 10:
                        ((MenuItem)item).drawHint(g);
                        return;
                    case 90:
                    default:
                        return;
                }
            case 7:
                switch (item.type) {
                    case 0:
                        ((MenuItem)item).drawButton(g);
                        return;
                    case 9:
                        ((MenuItem)item).drawCursor(g);
                        return;
                    case 10:
                        ((MenuItem)item).drawHint(g);
                        return;
                    default:
                        return;
                }
            case 8:
                switch (item.type) {
                    case 0:
                        DataUtil.drawOutlinedText(g, item.text, item.posX, item.posY, item.alignFlags, 16776960, 16711680);
                        return;
                    case 4:
                        g.setColor(11184810);
                        // Anchor 24 is TOP|RIGHT in MIDP Graphics. The label therefore ends at
                        // posX, where the field box begins.
                        g.drawString("TK", item.posX, item.posY, 24);
                        g.setColor(16777215);
                        g.fillRect(item.posX, item.posY, item.sizeX, item.extent);
                        g.setColor(255);
                        g.drawRect(item.posX, item.posY, item.sizeX, item.extent);
                        return;
                    case 5:
                        g.setColor(11184810);
                        g.drawString("Mat khau", item.posX, item.posY, 24);
                        g.setColor(16777215);
                        g.fillRect(item.posX, item.posY, item.sizeX, item.extent);
                        g.setColor(255);
                        g.drawRect(item.posX, item.posY, item.sizeX, item.extent);
                        return;
                    case 6:
                        g.setColor(11184810);
                        g.drawString("MK Moi", item.posX, item.posY, 24);
                        g.setColor(16777215);
                        g.fillRect(item.posX, item.posY, item.sizeX, item.extent);
                        g.setColor(255);
                        g.drawRect(item.posX, item.posY, item.sizeX, item.extent);
                        return;
                    case 9:
                        ((MenuItem)item).drawCursor(g);
                        return;
                    case 10:
                        ((MenuItem)item).drawHint(g);
                        return;
                    case 14:
                        g.setColor(11184810);
                        g.drawString("XN MK", item.posX, item.posY, 24);
                        g.setColor(16777215);
                        g.fillRect(item.posX, item.posY, item.sizeX, item.extent);
                        g.setColor(255);
                        g.drawRect(item.posX, item.posY, item.sizeX, item.extent);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Runs each frame while state 9 is shown. It draws a wait box, then returns until the table
     * manager reports loaded and the group registry reports ready; both are fed by the replies
     * 32851 to 32854 that showScreen(9) requested. Once both are ready, it either sends the user
     * back to the login form when the registry has an update, or copies map data and class ids
     * into DataUtil and moves on to zone choice on screen 6 with command 91, expecting reply
     * 32867.
     */
    private void loadGameData(Graphics g) {
        // Four values in the shared scratch array describe the box handed to layoutBox. Other
        // methods write scratch too, so it is filled right before the call.
        DataUtil.scratch[0] = 32;
        DataUtil.scratch[1] = 58;
        DataUtil.scratch[2] = 176;
        DataUtil.scratch[3] = 210;
        int[] box = GameScreen.game.layoutBox(g, 13, DataUtil.scratch, 66);
        DataUtil.drawLabel(g, "Xin cho", box[0], box[1], 7289603, 17);
        GameScreen.game.drawOverlay(g);
        if (!TableManager.get().isLoaded() || !GroupRegistry.get().isReady()) {
            return;
        }

        // With an update pending, the user goes back to the login form with an alert to restart,
        // and no map data is loaded.
        if (GroupRegistry.get().hasUpdate()) {
            this.showScreen((byte)1);
            DataUtil.showAlert("Du lieu da duoc cap nhat, vui long khoi dong lai");
            return;
        }

        // Fresh 50-entry arrays replace any earlier ones. A row of table 6 that comes back null
        // leaves a null or zero entry at its index.
        DataUtil.mapNames = new String[50];
        DataUtil.mapIds = new short[50];
        DataUtil.mapPaths = new String[50];
        ItemTable table = TableManager.get().table((byte)6);

        for (int i = 0; i < 50; ++i) {
            ItemRecord record = (ItemRecord)table.get(i, true);
            if (record != null) {
                DataUtil.mapNames[i] = record.name;
                DataUtil.mapIds[i] = record.code;
                DataUtil.mapPaths[i] = record.path;
                // Each record is released after its three fields are copied, so the DataUtil
                // arrays keep only the copied values.
                record.release(true);
            }
        }

        // Resolves one class id for each index from 0 to 7. ServerIndex maps the index to a row
        // key, and that row of table 7 supplies the id.
        for (int i = 0; i < 8; ++i) {
            ServerIndex.reset();
            int key = ServerIndex.lookup((byte)i);
            SlotRecord slot = (SlotRecord)TableManager.get().row((byte)7, key, true);
            DataUtil.classIds[i] = slot.id;
            slot.release(true);
        }

        // state is set before openScreen, so paintScreen stops calling this method from the next
        // frame.
        this.state = 6;
        this.openScreen((byte)6, new int[]{91}, new int[]{32867});
    }

    /**
     * Linear search over serverGroups for a record whose value equals id; returns the server at
     * the same index, or null if none matches. The loop runs to servers.length, so it relies on
     * serverGroups being at least as long, as saveServerList and loadSavedData leave them.
     */
    private ServerInfo findServerById(int id) {
        for (int i = 0; i < this.servers.length; ++i) {
            if (this.serverGroups[i].value == id) {
                return this.servers[i];
            }
        }

        return null;
    }

    /**
     * Builds one label per cached server in serverGroups order, for example the name followed by
     * statusLabels[1] in parentheses when the group's flag is 1. Because the order matches, frame
     * i of the list picks serverGroups[i] in handleCommand (state 3).
     */
    private String[] buildServerLabels() {
        String[] labels = new String[this.savedServerCount];

        for (int i = 0; i < this.savedServerCount; ++i) {
            labels[i] = new StringBuffer().append(this.servers[i].name)
                    .append("(").append(this.statusLabels[this.serverGroups[i].flag]).append(")").toString();
        }

        return labels;
    }

    /**
     * Returns the group whose value equals id, or null when none does.
     */
    public final ShortListRecord findGroupById(int id) {
        for (int i = 0; i < this.serverGroups.length; ++i) {
            if (this.serverGroups[i].value == id) {
                return this.serverGroups[i];
            }
        }

        return null;
    }

    /**
     * Builds one label per zone of the selected server: the zone name from
     * ResourceCache.zoneNames[i], then serverLoadLabels[values[i]] in parentheses. group.count and
     * group.values come from the saved list or from reply 32864. The selected id must match a
     * group, otherwise group is null.
     */
    public final String[] buildGroupLabels() {
        ShortListRecord group = this.findGroupById(this.selectedServerId);
        String[] labels = new String[group.count];

        for (int i = 0; i < labels.length; ++i) {
            labels[i] = new StringBuffer().append(ResourceCache.zoneNames[i]).append(" (")
                    .append(this.serverLoadLabels[group.values[i]]).append(")").toString();
        }

        return labels;
    }

    /**
     * Restores the cached server list and the last login from their record stores, then loads the
     * shared images and menu labels only if they are absent. An exception in the server-list part
     * is printed and stops reading, leaving the arrays filled only as far as they got.
     */
    public final void loadSavedData(byte kind) {
        try {
            byte[] data = DataUtil.record(true, null, "loginServerList");
            if (data != null) {
                DataInputStream in = DataUtil.openStream(data);
                // The first count sizes servers. The second count, read after the servers,
                // replaces savedServerCount and sizes serverGroups. This matches the count,
                // records, count, records layout that saveServerList writes.
                this.savedServerCount = DataUtil.readInt(in);
                this.servers = new ServerInfo[this.savedServerCount];

                for (int i = 0; i < this.savedServerCount; ++i) {
                    if (this.servers[i] == null) {
                        this.servers[i] = new ServerInfo();
                    }

                    this.servers[i].readFrom(in);
                }

                this.savedServerCount = DataUtil.readInt(in);
                this.serverGroups = new ShortListRecord[this.savedServerCount];

                for (int i = 0; i < this.savedServerCount; ++i) {
                    if (this.serverGroups[i] == null) {
                        this.serverGroups[i] = new ShortListRecord();
                    }

                    this.serverGroups[i].readFrom(in);
                }

                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The saved login holds name, password and server id, in the order saveUserData writes
            // them. When the record is absent, the constructor's empty values and -1 stay in
            // place.
            byte[] data = DataUtil.record(true, null, "loginUerData");
            if (data != null) {
                DataInputStream in = DataUtil.openStream(data);
                this.userName = DataUtil.readString(in);
                this.password = DataUtil.readString(in);
                this.selectedServerId = DataUtil.readInt(in);
                in.close();
            }
        } catch (Exception e) {
            // missing or damaged saved login is ignored
        }

        // Each image is loaded only when absent, so repeated calls reuse it; releaseResources
        // clears them so that the next call reloads.
        if (GameScreen.game.logoImage == null) {
            GameScreen.game.logoImage = DataUtil.loadImage("logo_2.png");
        }

        if (GameScreen.game.frameImage == null) {
            GameScreen.game.frameImage = DataUtil.loadImage("menu_frame.png");
        }

        if (GameScreen.game.selectImage == null) {
            GameScreen.game.selectImage = DataUtil.loadImage("menu_select.png");
        }

        // Six entries. The start menu's cursor and window arithmetic wrap modulo this length.
        if (this.menuLabels == null) {
            this.menuLabels = new String[]{"Dang nhap", "Dang Ky", "Dang Ky Nhanh", "Trang chu", "Tro giup", "Thoat"};
        }

        DataUtil.resources.load();
    }

    /**
     * Writes the body of one outgoing command from this screen's fields; commands without a case
     * write nothing here. Strings, ints and shorts go through DataUtil's writers, and the two
     * byte-sized fields of a new character go through writeByte.
     */
    public final void writePacket(int command, DataOutputStream out) throws IOException {
        switch (command) {
            // Command 41, registration: platform, account name, password, five empty strings,
            // client version, the constant 10 and the client key.
            case 41:
                DataUtil.writeShort(out, this.platform);
                DataUtil.writeString(out, this.userName);
                DataUtil.writeString(out, this.password);
                DataUtil.writeString(out, "");
                DataUtil.writeString(out, "");
                DataUtil.writeString(out, "");
                DataUtil.writeString(out, "");
                DataUtil.writeString(out, "");
                DataUtil.writeInt(out, DataUtil.clientVersion);
                DataUtil.writeInt(out, 10);
                DataUtil.writeShort(out, DataUtil.clientKey);
                break;
            // Command 42, quick registration, carries no account data. The server answers with
            // generated credentials in reply 32770.
            case 42:
                DataUtil.writeShort(out, this.platform);
                DataUtil.writeString(out, "123456");
                DataUtil.writeInt(out, DataUtil.clientVersion);
                DataUtil.writeInt(out, 10);
                DataUtil.writeShort(out, DataUtil.clientKey);
                break;
            // Command 43 sends the count of cached servers, then the id and status of each. Before
            // any list has been loaded or saved, the count is 0 and only the count goes out.
            case 43:
                DataUtil.writeShort(out, this.platform);
                DataUtil.writeInt(out, this.savedServerCount);

                // Iterates savedServerCount entries, which after saveServerList or loadSavedData
                // equals the length of servers.
                for (int i = 0; i < this.savedServerCount; ++i) {
                    DataUtil.writeInt(out, this.servers[i].id);
                    DataUtil.writeInt(out, this.servers[i].status);
                }
                break;
            case 83:
                TableManager.get().writeAll(out);
                break;
            case 84:
                GroupRegistry.get().writeAll(out);
                break;
            // Command 86, login on the chosen server: a leading 0, the account name and password,
            // a fixed string, the client version and 10.
            case 86:
                DataUtil.writeInt(out, 0);
                DataUtil.writeString(out, this.userName);
                DataUtil.writeString(out, this.password);
                DataUtil.writeString(out, "123456");
                DataUtil.writeInt(out, DataUtil.clientVersion);
                DataUtil.writeInt(out, 10);
                break;
            // Command 87 is the update check that handleAction sends before screen 9. It carries
            // three constant ints.
            case 87:
                DataUtil.writeInt(out, 2);
                DataUtil.writeInt(out, 25);
                DataUtil.writeInt(out, 10);
                break;
            // Command 1026, create character: the name, then gender and hairStyle as single bytes,
            // then hair colour, face, body and skin values as shorts.
            case 1026:
                DataUtil.writeString(out, this.currentChar.name);
                out.writeByte(this.currentChar.gender);
                out.writeByte(this.currentChar.hairStyle);
                DataUtil.writeShort(out, this.currentChar.hairColor);
                DataUtil.writeShort(out, this.currentChar.faceStyle);
                DataUtil.writeShort(out, this.currentChar.bodyStyle);
                DataUtil.writeShort(out, this.currentChar.skinColor);
                break;
            case 1027:
                DataUtil.writeInt(out, this.currentChar.id);
                break;
            // Command 1029, enter the game: the chosen character's id and the zone index picked on
            // screen 6.
            case 1029:
                DataUtil.writeInt(out, this.currentChar.id);
                DataUtil.writeByte(out, this.selectedSlot);
                break;
            // Command 1038 sends the list count and offset that reply 33810 stored in DataUtil.
            case 1038:
                DataUtil.writeInt(out, DataUtil.listCount);
                DataUtil.writeInt(out, DataUtil.listOffset);
                break;
            default:
                break;
        }

        // Every command, handled above or not, is then offered to textPanel.writePacket on the
        // same stream, so anything it writes follows the fields written here.
        GameScreen.game.textPanel.writePacket(command, out);
    }

    /**
     * Reads the body of one incoming reply into this screen's fields, DataUtil's shared tables or
     * the Player; unknown commands read nothing here. Counts that size arrays pass checkCount
     * first, so a negative count throws IOException before any allocation. As in writePacket,
     * every command is afterwards offered to textPanel.readPacket with the rest of the stream.
     */
    public final void readPacket(int command, DataInputStream in) throws IOException {
        switch (command) {
            // Reply 5 skips a short and stores the session's public key.
            case 5:
                new StringBuffer().append("listen list count :").append(Session.listenCount).toString();
                in.readShort();
                Session.publicKey = in.readInt();
                new StringBuffer().append("publicKey  ").append(Session.publicKey).toString();
                break;
            case 32513:
                in.readShort();
                new StringBuffer().append("Nhan duoc 1 cong ao").append(in.readInt()).toString();
                break;
            // Registration reply. Result 0 carries a session id, and the typed credentials are
            // saved. Any other result clears loginOk, which sends the confirm button on screen 7
            // back to the registration form.
            case 32769:
                this.resultCode = DataUtil.readInt(in);
                if (this.resultCode == 0) {
                    this.sessionId = DataUtil.readInt(in);
                    this.loginOk = true;
                    this.saveUserData();
                } else {
                    this.loginOk = false;
                }
                break;
            // Quick-registration reply. On success the server supplies the account name and
            // password, which replace the fields and are saved at once.
            case 32770:
                this.resultCode = DataUtil.readInt(in);
                if (this.resultCode == 0) {
                    this.sessionId = DataUtil.readInt(in);
                    this.userName = DataUtil.readString(in);
                    this.password = DataUtil.readString(in);
                    this.loginOk = true;
                    this.saveUserData();
                } else {
                    this.loginOk = false;
                }
                break;
            // Server list. Status 0 is followed by the servers, ten fields each, and then the
            // server groups; any other status leaves both cached lists untouched.
            case 32771:
                if (DataUtil.readInt(in) == 0) {
                    this.listServerCount = DataUtil.readInt(in);
                    checkCount(this.listServerCount, Integer.MAX_VALUE);
                    this.newServers = new ServerInfo[this.listServerCount];

                    for (int i = 0; i < this.listServerCount; ++i) {
                        if (this.newServers[i] == null) {
                            this.newServers[i] = new ServerInfo();
                        }

                        this.newServers[i].id = DataUtil.readInt(in);
                        this.newServers[i].name = DataUtil.readString(in);
                        this.newServers[i].host = DataUtil.readString(in);
                        this.newServers[i].port = DataUtil.readShort(in);
                        this.newServers[i].backupHost = DataUtil.readString(in);
                        this.newServers[i].backupPort = DataUtil.readShort(in);
                        this.newServers[i].region = DataUtil.readString(in);
                        this.newServers[i].load = DataUtil.readShort(in);
                        this.newServers[i].flagText = DataUtil.readString(in);
                        this.newServers[i].status = DataUtil.readInt(in);
                        // Host and port are replaced by the backup values just read, so
                        // submitLogin connects to the backup address.
                        this.newServers[i].host = this.newServers[i].backupHost;
                        this.newServers[i].port = this.newServers[i].backupPort;
                    }

                    this.groupCount = DataUtil.readInt(in);
                    checkCount(this.groupCount, Integer.MAX_VALUE);
                    this.newGroups = new ShortListRecord[this.groupCount];

                    for (int i = 0; i < this.groupCount; ++i) {
                        if (this.newGroups[i] == null) {
                            this.newGroups[i] = new ShortListRecord();
                        }

                        // Each group holds a server id in value, a status flag used by
                        // buildServerLabels, and a counted list of per-zone load values.
                        this.newGroups[i].value = DataUtil.readInt(in);
                        this.newGroups[i].flag = DataUtil.readShort(in);
                        this.newGroups[i].count = DataUtil.readInt(in);
                        checkCount(this.newGroups[i].count, Integer.MAX_VALUE);
                        this.newGroups[i].values = new short[this.newGroups[i].count];

                        for (int j = 0; j < this.newGroups[i].count; ++j) {
                            this.newGroups[i].values[j] = DataUtil.readShort(in);
                        }
                    }

                    // Merges the new lists with the cached ones and writes the result to the
                    // record store.
                    this.saveServerList();
                }
                break;
            case 32851:
                TableManager.get().readAll(in);
                break;
            case 32852:
                TableManager.get().readDelta(in);
                break;
            case 32853:
                GroupRegistry.get().readDelta(in);
                break;
            case 32854:
                GroupRegistry.get().readAll(in);
                break;
            // Login reply. Success stores the session id and login time, skips two bytes, reads
            // the sound setting and saves the credentials with the chosen server. Failure returns
            // to the login form and shows the server's message.
            case 32855:
                if (DataUtil.readInt(in) == 0) {
                    this.sessionId = DataUtil.readInt(in);
                    DataUtil.loginTime = DataUtil.readInt(in);
                    DataUtil.readByte(in);
                    DataUtil.readByte(in);
                    DataUtil.soundOn = DataUtil.readByte(in) != 0;
                    this.saveUserData();
                } else {
                    this.showScreen((byte)1);
                    DataUtil.showError(DataUtil.readString(in));
                }
                break;
            // Update check. A nonzero flag is followed by four values that are read and dropped,
            // then the notice text that item 15 passes to openUrl.
            case 32856:
                this.updateFlag = DataUtil.readInt(in);
                if (this.updateFlag != 0) {
                    DataUtil.readInt(in);
                    DataUtil.readInt(in);
                    DataUtil.readString(in);
                    DataUtil.readInt(in);
                    this.notice = DataUtil.readString(in);
                }
                break;
            // Zone loads of the selected server. A byte count from 0 to 127 replaces the group's
            // count and values, which buildGroupLabels then reads for screen 6.
            case 32864:
                if (DataUtil.readInt(in) == 0) {
                    ShortListRecord group = this.findGroupById(this.selectedServerId);
                    byte groupSize = in.readByte();
                    checkCount(groupSize, Byte.MAX_VALUE);
                    group.count = groupSize;
                    group.values = new short[group.count];
                    // findGroupById returns the same group object as above, so count equals
                    // groupSize.
                    int count = this.findGroupById(this.selectedServerId).count;

                    for (int i = 0; i < count; ++i) {
                        group.values[i] = DataUtil.readShort(in);
                    }
                }
                break;
            case 32865:
                DataUtil.skipBlock(in);
                break;
            case 32867:
                Network.get().handle(in);
                break;
            // Item catalogue. Up to 32767 entries fill parallel DataUtil arrays by index, and each
            // id is passed to markItem with 0.
            case 32876: {
                short count = DataUtil.readShort(in);
                checkCount(count, Short.MAX_VALUE);
                DataUtil.itemCount = count;
                DataUtil.itemIds = new int[count];
                DataUtil.itemNames = new String[count];
                DataUtil.itemKinds = new byte[count];
                DataUtil.itemPrices = new int[count];
                DataUtil.itemStocks = new int[count];
                DataUtil.itemFlags = new byte[count];

                for (int i = 0; i < count; ++i) {
                    DataUtil.itemIds[i] = DataUtil.readInt(in);
                    DataUtil.itemNames[i] = DataUtil.readString(in);
                    DataUtil.itemKinds[i] = DataUtil.readByte(in);
                    DataUtil.itemPrices[i] = DataUtil.readInt(in);
                    DataUtil.itemStocks[i] = DataUtil.readInt(in);
                    DataUtil.markItem(DataUtil.itemIds[i], (byte)0);
                }
                break;
            }
            // Marks up to count ids with 1. A negative byte count runs no iterations, and negative
            // ids are skipped.
            case 32877: {
                byte count = DataUtil.readByte(in);

                for (int i = 0; i < count; ++i) {
                    int itemId = DataUtil.readInt(in);
                    if (itemId >= 0) {
                        DataUtil.markItem(itemId, (byte)1);
                    }
                }
                break;
            }
            case 32878:
                DataUtil.markItem(DataUtil.readInt(in), DataUtil.readByte(in));
                break;
            // Character list. chars is reset to three empty slots and charCount to 0 before the
            // status is read, so a failed reply leaves an empty list. On success the received
            // count must fit the three slots.
            case 33793:
                this.chars = new CharacterCard[3];
                this.charCount = 0;
                if (DataUtil.readInt(in) == 0) {
                    byte received = in.readByte();
                    checkCount(received, this.chars.length);
                    this.charCount = received;

                    for (int i = 0; i < this.charCount; ++i) {
                        this.chars[i] = new CharacterCard(in);
                    }
                }
                break;
            // Creation result. Success sets slotReady and gives currentChar its server id, and
            // handleAction then appends the card to chars. Failure leaves the code in resultCode
            // for handleAction's alert.
            case 33794:
                this.resultCode = DataUtil.readInt(in);
                if (this.resultCode == 0) {
                    this.slotReady = true;
                    this.currentChar.id = DataUtil.readInt(in);
                } else {
                    this.slotReady = false;
                }
                break;
            // Deletion result. The card whose id matches is removed from chars, and its locally
            // stored data is deleted by name.
            case 33795:
                this.resultCode = DataUtil.readInt(in);
                if (this.resultCode == 0) {
                    int charId = DataUtil.readInt(in);
                    int found = -1;

                    // With duplicate ids the last matching index wins.
                    for (int i = 0; i < this.charCount; ++i) {
                        if (this.chars[i].id == charId) {
                            found = i;
                        }
                    }

                    if (found >= 0) {
                        DataUtil.removeCharacterData(this.chars[found].name);
                        int last = this.charCount - 1;

                        // Shifts later cards down one place. With three cards and the first one
                        // deleted, chars becomes [second, third, null] and charCount 2.
                        for (int i = found; i < last; ++i) {
                            this.chars[i] = this.chars[i + 1];
                        }

                        // The last used slot is cleared before charCount drops, so entries from
                        // charCount on stay null.
                        this.chars[this.charCount - 1] = null;
                        --this.charCount;
                    }
                }
                break;
            case 33803:
                Player.get().refresh();
                break;
            // Result 0 clears the player's pending item and sets state 0. Any other result carries
            // a level, sets state 1 and applies that level.
            case 33804: {
                this.resultCode = DataUtil.readInt(in);
                Player player = Player.get();
                if (this.resultCode == 0) {
                    player.pendingItem = null;
                    player.state = 0;
                } else {
                    int level = DataUtil.readInt(in);
                    player.state = 1;
                    player.setLevel(level);
                }
                break;
            }
            // Success applies a bonus to the player and shows an info message. Otherwise the reply
            // carries an energy amount that is added to the player.
            case 33805:
                this.resultCode = DataUtil.readInt(in);
                if (this.resultCode == 0) {
                    Player.get().applyBonus(true, 1);
                    DataUtil.showInfo("Thoi gian truc tuyen tien thuong1cong gia tri nang luong");
                } else {
                    int energy = DataUtil.readInt(in);
                    Player.get().addEnergy(energy);
                }
                break;
            case 33806: {
                int energy = DataUtil.readInt(in);
                Player.get().addEnergy(energy);
                break;
            }
            case 33807: {
                Player player = Player.get();
                player.max = DataUtil.readShort(in);
                player.base = DataUtil.readShort(in);
                player.bonus = DataUtil.readShort(in);
                player.current = DataUtil.readShort(in);
                // current is clamped to max minus base. For example, max 100, base 30 and current
                // 80 leave current at 70.
                if (player.current > player.max - player.base) {
                    player.current = player.max - player.base;
                }
                break;
            }
            case 33809:
                DataUtil.tutorial.level = DataUtil.readShort(in);
                break;
            // Quest and menu lists. The quest count must fit both DataUtil arrays, and each menu
            // name gets a fixed suffix before rebuildLists uses it.
            case 33810:
                if (DataUtil.readInt(in) == 0) {
                    byte count = DataUtil.readByte(in);
                    checkCount(count, Math.min(DataUtil.questCodes.length, DataUtil.questTexts.length));

                    for (int i = 0; i < count; ++i) {
                        DataUtil.questCodes[i] = DataUtil.readByte(in);
                        DataUtil.questTexts[i] = DataUtil.readString(in);
                    }

                    DataUtil.listCount = DataUtil.readInt(in);
                    byte menuCount = DataUtil.readByte(in);
                    checkCount(menuCount, Byte.MAX_VALUE);
                    // menuCount is assigned inside the array-size expression, so both arrays get
                    // the same length.
                    DataUtil.menuNames = new String[DataUtil.menuCount = menuCount];
                    DataUtil.menuHints = new String[DataUtil.menuCount];

                    for (int i = 0; i < DataUtil.menuCount; ++i) {
                        DataUtil.menuNames[i] = DataUtil.readString(in);
                        DataUtil.menuNames[i] = new StringBuffer().append(DataUtil.menuNames[i]).append("(Click xem)")
                                .toString();
                        DataUtil.menuHints[i] = DataUtil.readString(in);
                    }

                    DataUtil.listOffset = DataUtil.readInt(in);
                    // rebuildLists runs after every count, text and offset is stored, so it sees
                    // the complete new lists.
                    DataUtil.rebuildLists();
                }
                break;
            default:
                break;
        }

        GameScreen.game.textPanel.readPacket(command, in);
    }

    /**
     * Continues the flow once a request round has ended for doneState, either moving to nextState
     * or reacting to the results readPacket stored. Done states 0, 2 and 6 move straight on. Done
     * state 4, and done state 5 after a successful creation, leave the switch and reach the final
     * showScreen. Values without a case do nothing.
     */
    public final void handleAction(byte doneState, byte nextState, int phase) {
        switch (doneState) {
            case 0:
                this.showScreen(nextState);
                return;
            case 1:
                // Moving on to screen 9 takes two phases. Phase 0 sends update check 87, expecting
                // reply 32856. Phase 1 reads updateFlag and either proceeds or stays on screen 1
                // with an alert. Other phases do nothing.
                if (nextState == 9) {
                    switch (phase) {
                        case 0:
                            GameScreen.sendRequest(new int[]{87}, new int[]{32856});
                            return;
                        case 1:
                            if (this.updateFlag == 0) {
                                this.showScreen(nextState);
                                return;
                            }
                            this.showScreen(doneState);
                            DataUtil.showAlert("Phien ban moi,bam ok sau");
                            break;
                        default:
                            break;
                    }
                    return;
                }

                this.showScreen(nextState);
                return;
            case 2:
                this.showScreen(nextState);
                return;
            case 4:
                break;
            case 5: {
                if (this.slotReady) {
                    // Appends the created card after the existing ones. Creation is offered only
                    // from a slot whose entry is null, and cards are packed at the front, so
                    // charCount is below 3 here.
                    this.chars[this.charCount] = this.currentChar;
                    ++this.charCount;
                    break;
                }

                // On failure, state returns to doneState without rebuilding the screen. The alert
                // is chosen from resultCode: 2, 200 or any other value.
                this.state = doneState;
                String message;
                switch (this.resultCode) {
                    case 2:
                        message = "Ten khong hop le";
                        break;
                    case 200:
                        message = "Ten da ton tai";
                        break;
                    default:
                        message = "Khong the tao nhan vat";
                        break;
                }

                DataUtil.showAlert(message);
                return;
            }
            case 6:
                this.showScreen(nextState);
                return;
            default:
                return;
        }

        this.showScreen(nextState);
    }

    /**
     * Drops the three shared images and the menu labels. loadSavedData must run again before
     * paintScreen, which draws logoImage in every state.
     */
    public final void releaseResources(byte kind) {
        GameScreen.game.logoImage = null;
        GameScreen.game.frameImage = null;
        GameScreen.game.selectImage = null;
        this.menuLabels = null;
    }

    /**
     * Reacts to direct selection of an item. On the start menu the three rows move the cursor, and
     * the two arrows either scroll or choose a row. On the creation screen each row opens its
     * option box after menu.clearItems. Other states ignore it.
     */
    public final void handleNavigation(byte itemId) {
        switch (this.state) {
            case 0:
                switch (itemId) {
                    case 0:
                        this.cursor = this.topIndex;
                        return;
                    case 1:
                        this.cursor = (this.topIndex + 1) % this.menuLabels.length;
                        return;
                    case 2:
                        this.cursor = (this.topIndex + 2) % this.menuLabels.length;
                        return;
                    case 3:
                    case 11: {
                        // Without interactive mode, an arrow acts like a key press through
                        // handleMenuSelect. With it, the row under the cursor is chosen.
                        if (!GameScreen.game.interactive) {
                            this.handleMenuSelect(itemId, (byte)0);
                            return;
                        }

                        // The cursor's row within the window. Example with six labels, topIndex 5
                        // and cursor 0: 0-5 = -5, plus 6 gives row 1.
                        int offset = this.cursor - this.topIndex;
                        if (offset < 0) {
                            offset += this.menuLabels.length;
                        }

                        switch (offset) {
                            case 0:
                                GameScreen.game.menu.choose((byte)0);
                                return;
                            case 1:
                                GameScreen.game.menu.choose((byte)1);
                                return;
                            case 2:
                                GameScreen.game.menu.choose((byte)2);
                                return;
                            default:
                                return;
                        }
                    }
                    default:
                        return;
                }
            // Rows 0, 1, 2, 3 and 11 open option boxes 93, 94, 95, 96 and 97 respectively.
            case 5:
                GameScreen.game.menu.clearItems();
                switch (itemId) {
                    case 0:
                        GameScreen.game.menu.find((byte)93).open = true;
                        return;
                    case 1:
                        GameScreen.game.menu.find((byte)94).open = true;
                        return;
                    case 2:
                        GameScreen.game.menu.find((byte)95).open = true;
                        return;
                    case 3:
                        GameScreen.game.menu.find((byte)96).open = true;
                        return;
                    case 11:
                        GameScreen.game.menu.find((byte)97).open = true;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Moves the start-menu cursor for key 1 (up) and key 2 (down), scrolling the three-row window
     * when the cursor sits on its edge. It then acts on the item: rows 0 to 2 with an activate key
     * run the entry under the cursor, and arrows 3 and 11 with key 0 step up or down and choose
     * the new row.
     */
    private void handleMenuSelect(byte itemId, byte key) {
        int offset = this.cursor - this.topIndex;
        if (offset < 0) {
            offset += this.menuLabels.length;
        }

        if (key == 1) {
            if (offset == 0) {
                // Up from the top row also scrolls. Six labels, topIndex 0 and cursor 0 become
                // topIndex 5 and cursor 5, so the rows show 5, 0, 1 with the cursor on the first.
                this.topIndex = this.topIndex <= 0 ? this.menuLabels.length - 1 : this.topIndex - 1;
            }

            this.cursor = this.cursor <= 0 ? this.menuLabels.length - 1 : this.cursor - 1;
        } else if (key == 2) {
            // Down from the bottom row also scrolls. topIndex 0 and cursor 2 become topIndex 1 and
            // cursor 3, so the rows show 1, 2, 3 with the cursor on the last.
            if (offset == 2) {
                this.topIndex = (this.topIndex + 1) % this.menuLabels.length;
            }

            this.cursor = (this.cursor + 1) % this.menuLabels.length;
        }

        switch (itemId) {
            case 0:
            case 1:
            case 2:
                switch (key) {
                    case 0:
                    case 5:
                    case 6:
                        // Entries by label index: 0 opens the login form, 1 registration, 2 quick
                        // registration, 3 the start screen, 4 the help panel (screen 10), and 5
                        // ends the MIDlet. Entries 1 and 2 need featuresOpen.
                        switch (this.cursor) {
                            case 0:
                                this.showScreen((byte)1);
                                return;
                            case 1:
                                if (!this.featuresOpen) {
                                    DataUtil.showAlert("Tinh nang nay chua mo");
                                    return;
                                }

                                this.showScreen((byte)2);
                                return;
                            case 2:
                                if (!this.featuresOpen) {
                                    DataUtil.showAlert("Tinh nang nay chua mo");
                                    return;
                                }

                                // Quick registration opens screen 7 with command 42 and reply
                                // 32770, the same path as the quick-registration button on the
                                // login form.
                                DataUtil.connection.open(Session.host, Session.port);
                                DataUtil.connection.close();
                                super.openScreen((byte)7, new int[]{42}, new int[]{32770});
                                return;
                            case 3:
                                GameScreen.game.changeScreen(DataUtil.startScreen);
                                return;
                            case 4:
                                this.showScreen((byte)10);
                                return;
                            case 5:
                                GameScreen.game.midlet.notifyDestroyed();
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 3:
                if (key == 0) {
                    // Arrow 3 acts as an up key. The recursive call passes itemId 0 with key 1,
                    // which scrolls but runs no entry, since entries run only for keys 0, 5 and 6.
                    this.handleMenuSelect((byte)0, (byte)1);
                    int moved = this.cursor - this.topIndex;
                    if (moved < 0) {
                        moved += this.menuLabels.length;
                    }

                    switch (moved) {
                        case 0:
                            GameScreen.game.menu.choose((byte)0);
                            return;
                        case 1:
                            GameScreen.game.menu.choose((byte)1);
                            return;
                        case 2:
                            GameScreen.game.menu.choose((byte)2);
                            return;
                        default:
                            new StringBuffer().append("Thay doi ").append(moved).toString();
                            return;
                    }
                }
                return;
            case 11:
                if (key == 0) {
                    this.handleMenuSelect((byte)0, (byte)2);
                    int moved = this.cursor - this.topIndex;
                    if (moved < 0) {
                        moved += this.menuLabels.length;
                    }

                    switch (moved) {
                        case 0:
                            GameScreen.game.menu.choose((byte)0);
                            return;
                        case 1:
                            GameScreen.game.menu.choose((byte)1);
                            return;
                        case 2:
                            GameScreen.game.menu.choose((byte)2);
                            return;
                        default:
                            return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Central input handler. itemId is usually the focused item's type and key the code from
     * handleKeys; 0, 5 and 6 act as activate and 7 as back. Item 15 is handled the same way in
     * every state. Everything else dispatches on state, then item, then key.
     */
    public final void handleCommand(byte itemId, byte key) {
        if (itemId == 15) {
            switch (key) {
                case 0:
                case 5:
                case 6:
                    // Item 15 is the update notice. Confirming opens notice as a URL when an
                    // update was flagged; back only clears the flag. Both close the dialog.
                    if (this.updateFlag != 0) {
                        GameScreen.game.openUrl(this.notice);
                        this.updateFlag = 0;
                    }

                    GameScreen.game.menu.back();
                    return;
                case 7:
                    if (this.updateFlag != 0) {
                        this.updateFlag = 0;
                    }

                    GameScreen.game.menu.back();
                    return;
                default:
                    return;
            }
        }

        switch (this.state) {
            case 0:
                this.handleMenuSelect(itemId, key);
                return;
            case 1:
                switch (itemId) {
                    case 0:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6:
                                this.submitLogin();
                                return;
                            case 7:
                                this.showScreen((byte)0);
                                return;
                            default:
                                return;
                        }
                    // Opens the server-list screen 3 with list request 43, expecting reply 32771,
                    // after the same connection open and close used before every server request
                    // here.
                    case 1:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6:
                                DataUtil.connection.open(Session.host, Session.port);
                                DataUtil.connection.close();
                                super.openScreen((byte)3, new int[]{43}, new int[]{32771});
                                return;
                            case 7:
                                this.showScreen((byte)0);
                                return;
                            default:
                                return;
                        }
                    case 2:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6:
                                if (!this.featuresOpen) {
                                    DataUtil.showAlert("Tinh nang nay chua mo");
                                    return;
                                }

                                this.showScreen((byte)2);
                                return;
                            case 7:
                                this.showScreen((byte)0);
                                return;
                            default:
                                return;
                        }
                    case 3:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6:
                                if (!this.featuresOpen) {
                                    DataUtil.showAlert("Tinh nang nay chua mo");
                                    return;
                                }

                                DataUtil.connection.open(Session.host, Session.port);
                                DataUtil.connection.close();
                                super.openScreen((byte)7, new int[]{42}, new int[]{32770});
                                return;
                            case 7:
                                this.showScreen((byte)0);
                                return;
                            default:
                                return;
                        }
                    // Editing either credential opens one native form holding both fields.
                    // LoginCommandListener receives both TextFields and the menu fields they came
                    // from.
                    case 4:
                    case 5:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6: {
                                InputField nameField = (InputField)GameScreen.game.menu.find((byte)4);
                                InputField passwordField = (InputField)GameScreen.game.menu.find((byte)5);
                                // Any form already shown is closed before the new one is built.
                                GameScreen.closeForm();
                                Form form = new Form("Dang nhap");
                                Command okCommand = new Command("Chon", Command.OK, 0);
                                Command backCommand = new Command("Back", Command.BACK, 1);
                                form.addCommand(okCommand);
                                form.addCommand(backCommand);
                                // TextField.ANY lets any characters in. The allowed set is checked
                                // later by isValidUserName and isValidPassword when submitLogin
                                // runs.
                                TextField nameInput = new TextField(nameField.label, nameField.text,
                                        nameField.maxLength, TextField.ANY);
                                TextField passwordInput = new TextField(passwordField.label, passwordField.text,
                                        passwordField.maxLength, TextField.ANY);
                                StringItem hint = new StringItem("Meo:",
                                        "Ten TK tu 1-12 ky tu, MK Tu 1-15 Ky tu,chi su dung so,chu cai,gach duoi");
                                form.append(nameInput);
                                form.append(passwordInput);
                                form.append(hint);
                                form.setCommandListener(new LoginCommandListener(this,
                                        okCommand, nameField, nameInput, passwordField, passwordInput, backCommand));
                                GameScreen.game.midlet.display.setCurrent(form);
                                return;
                            }
                            case 7:
                                this.showScreen((byte)0);
                                return;
                            default:
                                return;
                        }
                    // Item 9 re-dispatches as key 5 on the focused item's type, so this press
                    // activates whatever item has focus.
                    case 9:
                        this.handleCommand(GameScreen.game.menu.current().type, (byte)5);
                        return;
                    case 10:
                        this.showScreen((byte)0);
                        return;
                    case 11:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6:
                                GameScreen.game.openUrl("http://account.example/findpsw.php");
                                return;
                            case 7:
                                this.showScreen((byte)0);
                                return;
                            default:
                                return;
                        }
                    case 15:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6:
                                GameScreen.game.menu.back();
                                return;
                            default:
                                return;
                        }
                    case 20:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6:
                            case 7:
                                GameScreen.game.menu.back();
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 2:
                switch (itemId) {
                    case 0:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6:
                                this.userName = GameScreen.game.menu.find((byte)4).text;
                                this.password = GameScreen.game.menu.find((byte)5).text;
                                this.confirmPassword = GameScreen.game.menu.find((byte)14).text;
                                // All three fields must pass validation before the password and
                                // its confirmation are compared. String.equals makes the
                                // comparison case-sensitive.
                                if (isValidUserName(this.userName) && isValidPassword(this.password)
                                        && isValidPassword(this.confirmPassword)) {
                                    if (this.password.equals(this.confirmPassword)) {
                                        DataUtil.connection.open(Session.host, Session.port);
                                        DataUtil.connection.close();
                                        // Registration sends 41 together with server-list request
                                        // 43 and waits for 32769 and 32771, so a registration
                                        // round also refreshes the cached servers.
                                        super.openScreen((byte)7, new int[]{41, 43}, new int[]{32769, 32771});
                                        return;
                                    }

                                    DataUtil.showAlert("MK khong phu hop");
                                }

                                return;
                            case 7:
                                this.showScreen((byte)0);
                                return;
                            default:
                                return;
                        }
                    // Editing any of the three registration fields opens one native form holding
                    // all three, handled by RegisterCommandListener.
                    case 4:
                    case 5:
                    case 14:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6: {
                                InputField nameField = (InputField)GameScreen.game.menu.find((byte)4);
                                InputField passwordField = (InputField)GameScreen.game.menu.find((byte)5);
                                InputField confirmField = (InputField)GameScreen.game.menu.find((byte)14);
                                GameScreen.closeForm();
                                Form form = new Form("Dang Ky");
                                Command okCommand = new Command("Chon", Command.OK, 0);
                                Command backCommand = new Command("Back", Command.BACK, 1);
                                form.addCommand(okCommand);
                                form.addCommand(backCommand);
                                TextField nameInput = new TextField(nameField.label, nameField.text,
                                        nameField.maxLength, TextField.ANY);
                                TextField passwordInput = new TextField(passwordField.label, passwordField.text,
                                        passwordField.maxLength, TextField.ANY);
                                TextField confirmInput = new TextField(confirmField.label, confirmField.text,
                                        confirmField.maxLength, TextField.ANY);
                                StringItem hint = new StringItem("Meo:",
                                        "Ten TK tu 1-12 ky tu, MK Tu 1-15 Ky tu,chi su dung so,chu cai,gach duoi");
                                form.append(nameInput);
                                form.append(passwordInput);
                                form.append(confirmInput);
                                form.append(hint);
                                form.setCommandListener(new RegisterCommandListener(this,
                                        okCommand, nameField, nameInput, passwordField, passwordInput, confirmField,
                                        confirmInput, backCommand));
                                GameScreen.game.midlet.display.setCurrent(form);
                                return;
                            }
                            case 7:
                                this.showScreen((byte)0);
                                return;
                            default:
                                return;
                        }
                    case 9:
                        this.handleCommand(GameScreen.game.menu.current().type, (byte)5);
                        return;
                    case 10:
                        this.showScreen((byte)0);
                        return;
                    case 15:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6:
                            case 7:
                                GameScreen.game.menu.back();
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            // Screen 3, the server list. Item 0 (the selected-server button) and back return to
            // the login form; item 90 is the list.
            case 3:
                switch (itemId) {
                    case 0:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6:
                            case 7:
                                this.showScreen((byte)1);
                                return;
                            default:
                                return;
                        }
                    case 9:
                        this.handleCommand(GameScreen.game.menu.current().type, (byte)5);
                        return;
                    case 10:
                        this.showScreen((byte)1);
                        return;
                    // List frame i is the i-th label from buildServerLabels, which follows
                    // serverGroups order, so frame i picks the id of serverGroups[i]. Frame -1
                    // leaves the selection unchanged.
                    case 90:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6: {
                                GameScreen.game.menu.current().select(key);
                                ListBox list = (ListBox)GameScreen.game.menu.current();
                                if (list.confirmed) {
                                    switch (list.frame) {
                                        case -1:
                                            this.showScreen((byte)1);
                                            return;
                                        default:
                                            this.selectedServerId = this.serverGroups[list.frame].value;
                                            this.showScreen((byte)1);
                                            return;
                                    }
                                }
                                return;
                            }
                            case 7:
                                this.showScreen((byte)1);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            // Screen 4, the character slots. Items 0 to 2 are the slots, 8 is the request dialog
            // and 26 the delete confirmation.
            case 4:
                switch (itemId) {
                    case 0:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6:
                                // A filled slot opens request dialog 8 in mode 0 and makes that
                                // card current. An empty slot opens mode 15, which leads to the
                                // creation screen.
                                if (this.chars != null && this.chars[0] != null) {
                                    GameScreen.game.menu.add(new Request((byte)8, (byte)0));
                                    this.currentChar = this.chars[0];
                                } else {
                                    GameScreen.game.menu.add(new Request((byte)8, (byte)15));
                                }

                                GameScreen.game.menu.layout();
                                return;
                            case 7:
                                // Back sends session request 2 before returning to the start menu.
                                Session.request(2);
                                this.showScreen((byte)0);
                                return;
                            default:
                                return;
                        }
                    case 1:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6:
                                if (this.chars[1] != null) {
                                    GameScreen.game.menu.add(new Request((byte)8, (byte)0));
                                    this.currentChar = this.chars[1];
                                } else {
                                    GameScreen.game.menu.add(new Request((byte)8, (byte)15));
                                }

                                GameScreen.game.menu.layout();
                                return;
                            case 7:
                                Session.request(2);
                                this.showScreen((byte)0);
                                return;
                            default:
                                return;
                        }
                    case 2:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6:
                                if (this.chars[2] != null) {
                                    GameScreen.game.menu.add(new Request((byte)8, (byte)0));
                                    this.currentChar = this.chars[2];
                                } else {
                                    GameScreen.game.menu.add(new Request((byte)8, (byte)15));
                                }

                                GameScreen.game.menu.layout();
                                return;
                            case 7:
                                Session.request(2);
                                this.showScreen((byte)0);
                                return;
                            default:
                                return;
                        }
                    case 8:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6: {
                                GameScreen.game.menu.current().select(key);
                                Request request = (Request)GameScreen.game.menu.find((byte)8);
                                // Acts only once the dialog reports finished. Result -1 closes it
                                // in both modes.
                                if (request.finished) {
                                    switch (request.mode) {
                                        case 0:
                                            switch (request.result()) {
                                                case -1:
                                                    GameScreen.game.menu.back();
                                                    return;
                                                case 0:
                                                    // Entering the game sends 1029 and list request
                                                    // 1038, waits for three replies, resets the game and
                                                    // switches to the main scene.
                                                    GameScreen.sendRequest(new int[]{1029, 1038},
                                                            new int[]{33025, 33026, 33810});
                                                    GameScreen.game.reset();
                                                    GameScreen.game.changeScene(GameScreen.game.mainScene, (byte)1,
                                                            (byte)-1);
                                                    return;
                                                // Result 1 replaces the request dialog with the
                                                // style-3 confirmation dialog 26, which paintScreen
                                                // draws with currentChar's details.
                                                case 1:
                                                    GameScreen.game.menu.back();
                                                    GameScreen.game.menu.add(Dialog.create((byte)26, (byte)3, ""));
                                                    GameScreen.game.menu.layout();
                                                    return;
                                                default:
                                                    return;
                                            }
                                        case 15:
                                            switch (request.result()) {
                                                case -1:
                                                    GameScreen.game.menu.back();
                                                    return;
                                                case 0:
                                                    this.showScreen((byte)5);
                                                    return;
                                                default:
                                                    return;
                                            }
                                        default:
                                            return;
                                    }
                                }
                                return;
                            }
                            case 7:
                                GameScreen.game.menu.back();
                                return;
                            default:
                                return;
                        }
                    case 9:
                        this.handleCommand(GameScreen.game.menu.current().type, (byte)5);
                        return;
                    case 10:
                        Session.request(2);
                        this.showScreen((byte)0);
                        return;
                    case 15:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6:
                            case 7:
                                GameScreen.game.menu.back();
                                return;
                            default:
                                return;
                        }
                    case 26:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6: {
                                GameScreen.game.menu.current().select(key);
                                Dialog dialog = (Dialog)GameScreen.game.menu.find((byte)26);
                                // Frame -2 confirms deletion with command 1027 for currentChar,
                                // expecting reply 33795. Frame -1 only closes the dialog.
                                switch (dialog.frame) {
                                    case -2:
                                        GameScreen.game.menu.back();
                                        Session.request(1027);
                                        super.openScreen((byte)4, new int[]{1027}, new int[]{33795});
                                        return;
                                    case -1:
                                        GameScreen.game.menu.back();
                                        return;
                                    default:
                                        return;
                                }
                            }
                            case 7:
                                GameScreen.game.menu.back();
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 5:
                // On this screen, key 6 submits the name and key 7 returns to the slot list from
                // any item except the notice item 15, before the item-specific handling below.
                if (key == 6 && itemId != 15) {
                    this.submitCharacterName();
                    return;
                }

                if (key == 7 && itemId != 15) {
                    this.showScreen((byte)4);
                    return;
                }

                switch (itemId) {
                    case 0: {
                        OptionBox box = (OptionBox)GameScreen.game.menu.find((byte)93);
                        switch (key) {
                            case 3:
                                box.select((byte)3);
                                // Left and right step the gender box. setPart applies the new
                                // frame to the preview card at once.
                                this.currentChar.setPart(box.frame);
                                return;
                            case 4:
                                box.select((byte)4);
                                this.currentChar.setPart(box.frame);
                                return;
                            case 7:
                                this.showScreen((byte)4);
                                return;
                            default:
                                return;
                        }
                    }
                    case 1: {
                        OptionBox box = (OptionBox)GameScreen.game.menu.find((byte)94);
                        switch (key) {
                            case 3:
                                box.select((byte)3);
                                return;
                            case 4:
                                box.select((byte)4);
                                return;
                            case 7:
                                this.showScreen((byte)4);
                                return;
                            default:
                                return;
                        }
                    }
                    case 2: {
                        OptionBox box = (OptionBox)GameScreen.game.menu.find((byte)95);
                        switch (key) {
                            case 3:
                                box.select((byte)3);
                                // The face entry comes from faceTable by the card's gender and the
                                // box's frame. With gender 1 and frame 2, scratch[0] becomes
                                // faceTable[1][2], and applyParts(1, ...) updates the preview.
                                DataUtil.scratch[0] = DataUtil.faceTable[this.currentChar.gender][box.frame];
                                this.currentChar.applyParts(1, DataUtil.scratch);
                                return;
                            case 4:
                                box.select((byte)4);
                                DataUtil.scratch[0] = DataUtil.faceTable[this.currentChar.gender][box.frame];
                                this.currentChar.applyParts(1, DataUtil.scratch);
                                return;
                            case 7:
                                this.showScreen((byte)4);
                                return;
                            default:
                                return;
                        }
                    }
                    case 3: {
                        OptionBox box = (OptionBox)GameScreen.game.menu.find((byte)96);
                        switch (key) {
                            case 3:
                                box.select((byte)3);
                                DataUtil.scratch[0] = DataUtil.colorTable[this.currentChar.gender][box.frame];
                                this.currentChar.applyParts(0, DataUtil.scratch);
                                return;
                            case 4:
                                box.select((byte)4);
                                DataUtil.scratch[0] = DataUtil.colorTable[this.currentChar.gender][box.frame];
                                this.currentChar.applyParts(0, DataUtil.scratch);
                                return;
                            case 7:
                                this.showScreen((byte)4);
                                return;
                            default:
                                return;
                        }
                    }
                    case 4:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6: {
                                InputField field = (InputField)GameScreen.game.menu.current();
                                GameScreen.closeForm();
                                Form form = new Form(field.label);
                                Command okCommand = new Command("Chon", Command.OK, 0);
                                Command backCommand = new Command("Back", Command.BACK, 1);
                                form.addCommand(okCommand);
                                form.addCommand(backCommand);
                                // The form's hint matches the 6-character limit that the creation
                                // field and submitCharacterName enforce.
                                TextField input = new TextField(field.label, field.text, field.maxLength, TextField.ANY);
                                StringItem hint = new StringItem("Meo:", "Ten chieu dai tu 6");
                                form.append(input);
                                form.append(hint);
                                form.setCommandListener(new NameCommandListener(this, okCommand, input, field,
                                        backCommand));
                                GameScreen.game.midlet.display.setCurrent(form);
                                return;
                            }
                            case 7:
                                this.showScreen((byte)4);
                                return;
                            default:
                                return;
                        }
                    case 9:
                        this.submitCharacterName();
                        return;
                    case 10:
                        this.showScreen((byte)4);
                        return;
                    case 11: {
                        OptionBox box = (OptionBox)GameScreen.game.menu.find((byte)97);
                        switch (key) {
                            case 3:
                                box.select((byte)3);
                                // The outfit row sets two parts at once. The body and hair entries
                                // for the same gender and frame go into scratch[0] and scratch[1]
                                // for applyParts(2, ...).
                                DataUtil.scratch[0] = DataUtil.bodyTable[this.currentChar.gender][box.frame];
                                DataUtil.scratch[1] = DataUtil.hairTable[this.currentChar.gender][box.frame];
                                this.currentChar.applyParts(2, DataUtil.scratch);
                                return;
                            case 4:
                                box.select((byte)4);
                                DataUtil.scratch[0] = DataUtil.bodyTable[this.currentChar.gender][box.frame];
                                DataUtil.scratch[1] = DataUtil.hairTable[this.currentChar.gender][box.frame];
                                this.currentChar.applyParts(2, DataUtil.scratch);
                                return;
                            case 7:
                                this.showScreen((byte)4);
                                return;
                            default:
                                return;
                        }
                    }
                    case 15:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6:
                            case 7:
                                GameScreen.game.menu.back();
                                return;
                            default:
                                return;
                        }
                    // Items 93 to 97 are the option boxes themselves, and an activate key lets the
                    // box handle the selection. For boxes 93, 95, 96 and 97 the preview is
                    // refreshed from the box's frame whatever the key; box 94 only handles the
                    // selection.
                    case 93: {
                        Sprite box = GameScreen.game.menu.find(itemId);
                        switch (key) {
                            case 0:
                            case 5:
                            case 6:
                                GameScreen.game.menu.current().select(key);
                                break;
                            default:
                                break;
                        }

                        this.currentChar.setPart(box.frame);
                        return;
                    }
                    case 94:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6:
                                GameScreen.game.menu.current().select(key);
                                return;
                            default:
                                return;
                        }
                    case 95: {
                        OptionBox box = (OptionBox)GameScreen.game.menu.find(itemId);
                        switch (key) {
                            case 0:
                            case 5:
                            case 6:
                                box.select(key);
                                break;
                            default:
                                break;
                        }

                        DataUtil.scratch[0] = DataUtil.faceTable[this.currentChar.gender][box.frame];
                        this.currentChar.applyParts(1, DataUtil.scratch);
                        return;
                    }
                    case 96: {
                        OptionBox box = (OptionBox)GameScreen.game.menu.find(itemId);
                        switch (key) {
                            case 0:
                            case 5:
                            case 6:
                                box.select(key);
                                break;
                            default:
                                break;
                        }

                        DataUtil.scratch[0] = DataUtil.colorTable[this.currentChar.gender][box.frame];
                        this.currentChar.applyParts(0, DataUtil.scratch);
                        return;
                    }
                    case 97: {
                        OptionBox box = (OptionBox)GameScreen.game.menu.find(itemId);
                        switch (key) {
                            case 0:
                            case 5:
                            case 6:
                                box.select(key);
                                break;
                            default:
                                break;
                        }

                        DataUtil.scratch[0] = DataUtil.bodyTable[this.currentChar.gender][box.frame];
                        DataUtil.scratch[1] = DataUtil.hairTable[this.currentChar.gender][box.frame];
                        this.currentChar.applyParts(2, DataUtil.scratch);
                        return;
                    }
                    default:
                        return;
                }
            // Screen 6, the zone list. Item 90 is the list built by buildGroupLabels, and back
            // returns to the login form.
            case 6:
                switch (itemId) {
                    case 9:
                        this.handleCommand(GameScreen.game.menu.current().type, (byte)5);
                        return;
                    case 10:
                        this.showScreen((byte)1);
                        return;
                    case 90:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6: {
                                GameScreen.game.menu.current().select(key);
                                ListBox list = (ListBox)GameScreen.game.menu.current();
                                if (list.confirmed) {
                                    // Zone loads come from the selected group. A zone whose value
                                    // is 3 or more is refused with an alert. Any lower value
                                    // stores the index in selectedSlot and requests the character
                                    // list with 1025, expecting 33793.
                                    short[] loads = this.findGroupById(this.selectedServerId).values;
                                    if (loads[list.frame] < 3) {
                                        this.selectedSlot = list.frame;
                                        super.openScreen((byte)4, new int[]{1025}, new int[]{33793});
                                        return;
                                    }

                                    DataUtil.showAlert("Cung cap th.tin day du o tat ca cac o");
                                }
                                return;
                            }
                            case 7:
                                this.showScreen((byte)1);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 7:
                if (itemId == 0) {
                    switch (key) {
                        case 0:
                        case 5:
                        case 6:
                            // After registration, confirming goes back to the registration form if
                            // loginOk is false and to the login form otherwise. Back always goes
                            // to the login form.
                            if (!this.loginOk) {
                                this.showScreen((byte)2);
                                return;
                            }
                            break;
                        case 7:
                            break;
                        default:
                            return;
                    }

                    this.showScreen((byte)1);
                }
                return;
            // Screen 8, password change. The button and back both return to the login form.
            case 8:
                switch (itemId) {
                    case 0:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6:
                                this.showScreen((byte)1);
                                return;
                            case 7:
                                this.showScreen((byte)1);
                                return;
                            default:
                                return;
                        }
                    case 4:
                    case 5:
                    case 6:
                    case 14:
                        switch (key) {
                            case 0:
                            case 5:
                            case 6:
                                // Password-change fields are edited through the game's own editor
                                // instead of a native form.
                                GameScreen.game.editField((InputField)GameScreen.game.menu.current());
                                return;
                            case 7:
                                this.showScreen((byte)1);
                                return;
                            default:
                                return;
                        }
                    case 9:
                        this.handleCommand(GameScreen.game.menu.current().type, (byte)5);
                        return;
                    case 10:
                        this.showScreen((byte)1);
                        return;
                    default:
                        return;
                }
            // Screen 10, the help panel. Key 7 returns to the start menu from any item; items 21
            // and 127 scroll the panel down and up by 8 for key 15.
            case 10:
                if (key == 7) {
                    this.showScreen((byte)0);
                    return;
                }

                switch (itemId) {
                    case 21:
                        if (key == 15) {
                            DataUtil.scrollPanel(false, 8);
                        }
                        return;
                    case 127:
                        if (key == 15) {
                            DataUtil.scrollPanel(true, 8);
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Turns this frame's key state into handleCommand calls on the focused item's type. Fresh up,
     * down, left and right presses send codes 1 to 4; held left and right send 12 and 13; the
     * other masks send 5 to 9. Held up and down only move menu focus, with codes 10 and 11.
     */
    private void handleKeys() {
        // Up and down send the command before moving focus, so the handler sees the item that had
        // focus when the key went down. Left and right move focus first.
        if (GameScreen.justPressed(ResourceCache.keyUp)) {
            this.handleCommand(GameScreen.game.menu.current().type, (byte)1);
            GameScreen.game.menu.focus((byte)1);
        } else if (GameScreen.isPressed(ResourceCache.keyUp)) {
            GameScreen.game.menu.focus((byte)10);
        }

        if (GameScreen.justPressed(ResourceCache.keyDown)) {
            this.handleCommand(GameScreen.game.menu.current().type, (byte)2);
            GameScreen.game.menu.focus((byte)2);
        } else if (GameScreen.isPressed(ResourceCache.keyDown)) {
            GameScreen.game.menu.focus((byte)11);
        }

        if (GameScreen.justPressed(ResourceCache.keyLeft)) {
            GameScreen.game.menu.focus((byte)3);
            this.handleCommand(GameScreen.game.menu.current().type, (byte)3);
        } else if (GameScreen.isPressed(ResourceCache.keyLeft)) {
            GameScreen.game.menu.focus((byte)12);
            this.handleCommand(GameScreen.game.menu.current().type, (byte)12);
        }

        if (GameScreen.justPressed(ResourceCache.keyRight)) {
            GameScreen.game.menu.focus((byte)4);
            this.handleCommand(GameScreen.game.menu.current().type, (byte)4);
        } else if (GameScreen.isPressed(ResourceCache.keyRight)) {
            GameScreen.game.menu.focus((byte)13);
            this.handleCommand(GameScreen.game.menu.current().type, (byte)13);
        }

        // Masks 32 and 16384 both send code 5, which handleCommand treats as activate.
        if (GameScreen.justPressed(32)) {
            this.handleCommand(GameScreen.game.menu.current().type, (byte)5);
        }

        if (GameScreen.justPressed(16384)) {
            this.handleCommand(GameScreen.game.menu.current().type, (byte)5);
        }

        if (GameScreen.justPressed(131072)) {
            this.handleCommand(GameScreen.game.menu.current().type, (byte)6);
        }

        if (GameScreen.justPressed(262144)) {
            this.handleCommand(GameScreen.game.menu.current().type, (byte)7);
        }

        if (GameScreen.justPressed(65536)) {
            this.handleCommand(GameScreen.game.menu.current().type, (byte)8);
        }

        if (GameScreen.justPressed(32768)) {
            this.handleCommand(GameScreen.game.menu.current().type, (byte)9);
        }
    }

    /**
     * Writes the merged server list to the "loginServerList" record. On the first list there is
     * nothing to merge, and the new arrays are adopted as they are.
     */
    private void saveServerList() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        if (this.servers != null) {
            // keep the order of the new groups, preferring freshly received servers over saved ones;
            // one server per group, and a group with no server is dropped, so servers[i] belongs to serverGroups[i]
            ServerInfo[] merged = new ServerInfo[this.groupCount];
            int filled = 0;

            for (int group = 0; group < this.groupCount; ++group) {
                boolean found = false;

                for (int i = 0; i < this.listServerCount; ++i) {
                    // Example: new groups with ids 5, 7 and 9, new servers 5 and 9, and cached
                    // server 7 give merged [5, 7, 9]. Had 7 been missing everywhere, merged would
                    // be [5, 9] with filled 2.
                    if (this.newServers[i].id == this.newGroups[group].value) {
                        found = true;
                        merged[filled] = this.newServers[i];
                        ++filled;
                        break;
                    }
                }

                if (!found) {
                    for (int i = 0; i < this.savedServerCount; ++i) {
                        if (this.servers[i].id == this.newGroups[group].value) {
                            found = true;
                            merged[filled] = this.servers[i];
                            ++filled;
                            break;
                        }
                    }
                }

                if (found) {
                    // The kept group moves to index filled-1, which never exceeds the current
                    // group index, so groups not yet visited are not overwritten.
                    this.newGroups[filled - 1] = this.newGroups[group];
                }
            }

            // Both arrays are trimmed to filled, keeping the index pairing that findServerById
            // relies on.
            this.servers = new ServerInfo[filled];
            System.arraycopy(merged, 0, this.servers, 0, filled);
            this.serverGroups = new ShortListRecord[filled];
            System.arraycopy(this.newGroups, 0, this.serverGroups, 0, filled);
            this.savedServerCount = this.servers.length;
        } else {
            // First list: nothing cached yet, so the new arrays are taken over directly.
            this.servers = this.newServers;
            this.savedServerCount = this.listServerCount;
            this.serverGroups = this.newGroups;
        }

        try {
            DataUtil.writeInt(out, this.savedServerCount);

            for (int i = 0; i < this.savedServerCount; ++i) {
                ServerInfo server = this.servers[i];

                try {
                    DataUtil.writeInt(out, server.id);
                    // name and flagText go through writeText, while the other strings go through
                    // writeString.
                    DataUtil.writeText(out, server.name);
                    DataUtil.writeString(out, server.host);
                    DataUtil.writeShort(out, server.port);
                    DataUtil.writeString(out, server.backupHost);
                    DataUtil.writeShort(out, server.backupPort);
                    DataUtil.writeString(out, server.region);
                    DataUtil.writeShort(out, server.load);
                    DataUtil.writeText(out, server.flagText);
                    DataUtil.writeInt(out, server.status);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Printing and rethrowing passes the failure to the outer catch, so no record
                    // is written for that save.
                    throw e;
                }
            }

            DataUtil.writeInt(out, this.savedServerCount);

            for (int i = 0; i < this.savedServerCount; ++i) {
                // Groups are written from newGroups. In both branches above, its first
                // savedServerCount entries are the same records as serverGroups.
                this.newGroups[i].writeTo(out);
            }

            DataUtil.record(false, buffer.toByteArray(), "loginServerList");
        } catch (Exception e) {
            // the server list is only a cache; failures are ignored
        }
    }

    /**
     * Stores name, password and selectedServerId in the "loginUerData" record, in the order
     * loadSavedData reads them back. It runs after successful login, registration and
     * quick-registration replies, and failures are only printed.
     */
    public final void saveUserData() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            DataUtil.writeString(out, this.userName);
            DataUtil.writeString(out, this.password);
            DataUtil.writeInt(out, this.selectedServerId);
            DataUtil.record(false, buffer.toByteArray(), "loginUerData");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a screen: sets state, clears the previous screen, adds that screen's menu items and
     * draws its static parts once. paintScreen then repaints it each frame. Screen 9 adds nothing
     * and requests the shared tables instead.
     */
    public final void showScreen(byte screen) {
        this.state = screen;
        GameScreen.clearScreen();
        switch (screen) {
            // Start menu. Rows 0 to 2 are the visible label slots, and items 3 and 11 are the
            // arrows above and below them; paintScreen draws the labels from cursor and topIndex.
            case 0:
                this.topIndex = 0;
                this.cursor = 0;
                GameScreen.game.menu.add(new MenuItem((byte)0, 82, 23, 88, 118, 17,
                        new short[]{0, 1, 0, 0, 0}, "", true, true));
                GameScreen.game.menu.add(new MenuItem((byte)1, 82, 23, 88, 144, 17,
                        new short[]{0, 2, 1, 1, 1}, "", true, true));
                GameScreen.game.menu.add(new MenuItem((byte)2, 82, 23, 88, 170, 17,
                        new short[]{1, 2, 2, 2, 2}, "", true, true));
                GameScreen.game.menu.add(new MenuItem((byte)3, 12, 5, 88, 112, 17,
                        new short[]{3, 3, 3, 3, 3}, "", true, true));
                GameScreen.game.menu.add(new MenuItem((byte)11, 12, 5, 88, 194, 17,
                        new short[]{4, 4, 4, 4, 4}, "", true, true));
                return;
            case 1:
                // The fields are prefilled with the last saved credentials and capped at 12 and 15
                // characters, matching the validators.
                GameScreen.game.menu.add(new InputField((byte)4, 98, 16, 50, 15, 20, "TK",
                        this.userName, 12, new short[]{5, 1, 0, 0, 0}, true, true));
                GameScreen.game.menu.add(new InputField((byte)5, 98, 16, 50, 38, 20, "Mat khau",
                        this.password, 15, new short[]{0, 2, 1, 1, 1}, true, true));
                GameScreen.game.menu.add(new MenuItem((byte)0, 86, 20, 88, 66, 17,
                        new short[]{1, 3, 2, 2, 2}, "Dang nhap", true, true));
                GameScreen.game.menu.add(new MenuItem((byte)1, 86, 20, 88, 90, 17,
                        new short[]{2, 4, 3, 3, 3}, "Chon May Chu", true, true));
                GameScreen.game.menu.add(new MenuItem((byte)2, 86, 20, 88, 114, 17,
                        new short[]{3, 5, 4, 4, 4}, "HD Dang Ky", true, true));
                GameScreen.game.menu.add(new MenuItem((byte)3, 86, 20, 88, 138, 17,
                        new short[]{4, 6, 5, 5, 5}, "Dang Ky Nhanh", true, true));
                GameScreen.game.menu.add(new MenuItem((byte)11, 86, 20, 88, 162, 17,
                        new short[]{5, 0, 6, 6, 6}, "Quen MK", true, true));
                // Focus starts on the login button, the third item added.
                GameScreen.game.menu.setFocus(2);
                GameScreen.game.prepare(16777215);
                this.drawItems();
                // After returnToLogin, saved credentials are submitted once, and the flag is
                // cleared whether or not they were present.
                if (this.loginPending) {
                    if (this.userName != null && !this.userName.equals("")
                            && this.password != null && !this.password.equals("")) {
                        this.submitLogin();
                        this.loginPending = false;
                        return;
                    }

                    this.loginPending = false;
                    return;
                }
                return;
            case 2:
                GameScreen.game.menu.add(new InputField((byte)4, 98, 16, 67, 41, 20,
                        "Nhap TK", "", 12, new short[]{3, 1, 0, 0, 0}, true, true));
                GameScreen.game.menu.add(new InputField((byte)5, 98, 16, 67, 67, 20,
                        "Nhap MK", "", 15, new short[]{0, 2, 1, 1, 1}, true, true));
                GameScreen.game.menu.add(new InputField((byte)14, 98, 16, 67, 92, 20,
                        "XN MK", "", 15, new short[]{1, 3, 2, 2, 2}, true, true));
                GameScreen.game.menu.add(new MenuItem((byte)0, 86, 20, 88, 165, 17,
                        new short[]{2, 0, 3, 3, 3}, "Dang Ky", true, true));
                GameScreen.game.prepare(16777215);
                this.drawStateContent(GameScreen.game.getGraphics());
                this.drawItems();
                return;
            case 3: {
                MenuItem serverItem;
                // The top button shows the selected server's name, or a placeholder when no listed
                // server matches. Without a match, focus goes to the list.
                if (this.selectedServerId >= 0 && this.findServerById(this.selectedServerId) != null) {
                    serverItem = new MenuItem((byte)0, 85, 20, 88, 30, 17,
                            new short[]{0, 1, 0, 0, 0}, this.findServerById(this.selectedServerId).name, true, true);
                } else {
                    serverItem = new MenuItem((byte)0, 85, 20, 88, 30, 17,
                            new short[]{0, 1, 0, 0, 0}, "Khong co", true, false);
                }

                GameScreen.game.menu.add(serverItem);
                GameScreen.game.menu.add(new ListBox(this.buildServerLabels(), (byte)90, 158, 150, 10, 60, 20,
                        new short[]{0, 1, 1, 1, 1}, 30, 0, 10, 10, ResourceCache.gap, 2));
                if (this.selectedServerId < 0 || this.findServerById(this.selectedServerId) == null) {
                    GameScreen.game.menu.setFocus(1);
                }

                this.drawStateContent(GameScreen.game.prepare(16777215));
                this.drawItems();
                return;
            }
            case 4:
                // The three slot buttons sit at y 24, 84 and 144, the rows of drawStateContent's
                // slot boxes.
                GameScreen.game.menu.add(new MenuItem((byte)0, 50, 58, 10, 24, 20,
                        new short[]{2, 1, 0, 0, 0}, "Tao", true, true));
                GameScreen.game.menu.add(new MenuItem((byte)1, 50, 58, 10, 84, 20,
                        new short[]{0, 2, 1, 1, 1}, "Tao", true, true));
                GameScreen.game.menu.add(new MenuItem((byte)2, 50, 58, 10, 144, 20,
                        new short[]{1, 0, 2, 2, 2}, "Tao", true, true));
                GameScreen.game.prepare(15458003);
                this.drawStateContent(GameScreen.game.getGraphics());
                this.drawItems();
                if (DataUtil.tutorial != null) {
                    DataUtil.tutorial.select(0);
                    DataUtil.tutorial.setKind((byte)0);
                    return;
                }
                return;
            case 5: {
                String[] genders = new String[]{"Nam", "Nu"};
                GameScreen.game.menu.add(new InputField((byte)4, 125, ResourceCache.gap + 4, 40, 13, 20,
                        "Ten", "", 6, new short[]{5, 1, 0, 0, 0}, true, true));
                GameScreen.game.menu.add(new MenuItem((byte)0, 30, 16, 20, 45, 17,
                        new short[]{0, 2, 1, 1, 1}, "Gioi tinh", true, true));
                GameScreen.game.menu.add(new MenuItem((byte)1, 30, 16, 20, 70, 17,
                        new short[]{1, 3, 2, 2, 2}, "Chom sao", true, true));
                GameScreen.game.menu.add(new MenuItem((byte)2, 30, 16, 20, 104, 17,
                        new short[]{2, 4, 3, 3, 3}, "Kieu toc", true, true));
                GameScreen.game.menu.add(new MenuItem((byte)3, 30, 16, 20, 133, 17,
                        new short[]{3, 5, 4, 4, 4}, "Bieu hien", true, true));
                GameScreen.game.menu.add(new MenuItem((byte)11, 30, 16, 20, 165, 17,
                        new short[]{4, 0, 5, 5, 5}, "Trang phuc", true, true));
                GameScreen.game.menu.add(new OptionBox(genders, (byte)0, (byte)93, 58, 17, 86, 45, 17,
                        37, 17, 0, 9, 17, new short[]{0, 2, 6, 6, 6}, 1));
                String[] zodiacNames = new String[]{"Bach duong", "Taurus", "Tau", "Ung thu", "Su tu", "Trinh nu", "Can",
                        "Cong", "Nguoi ban cung", "De ngo", "Chai", "Chom sao song ngu"};
                GameScreen.game.menu.add(new OptionBox(zodiacNames, (byte)0, (byte)94, 69, 17, 86, 70, 17,
                        48, 17, 0, 9, 17, new short[]{1, 3, 7, 7, 7}, 1));
                String[] numbers = new String[]{"01", "02", "03", "04"};
                OptionBox faceBox = new OptionBox(numbers, (byte)0, (byte)95, 35, 17, 70, 104, 17,
                        15, 17, 0, 9, 17, new short[]{2, 4, 8, 8, 8}, 1);
                // faceBox cycles through as many frames as faceTable has for the first gender,
                // independent of its four numeric labels. colorBox and bodyBox do the same with
                // their own tables.
                faceBox.frameCount = DataUtil.faceTable[0].length;
                GameScreen.game.menu.add(faceBox);
                OptionBox colorBox = new OptionBox(numbers, (byte)0, (byte)96, 35, 17, 70, 133, 17,
                        15, 17, 0, 9, 17, new short[]{3, 5, 9, 9, 9}, 1);
                colorBox.frameCount = DataUtil.colorTable[0].length;
                GameScreen.game.menu.add(colorBox);
                OptionBox bodyBox = new OptionBox(numbers, (byte)0, (byte)97, 35, 17, 70, 165, 17,
                        15, 0, 17, 9, 17, new short[]{4, 0, 10, 10, 10}, 1);
                bodyBox.frameCount = DataUtil.bodyTable[0].length;
                GameScreen.game.menu.add(bodyBox);
                // The preview card starts from entry 0 of the first gender's colour, face, body
                // and hair tables, matching the boxes' initial frame 0.
                CharacterCard card = new CharacterCard(DataUtil.heroImage, (byte)5);
                DataUtil.scratch[0] = DataUtil.colorTable[0][0];
                card.applyParts(0, DataUtil.scratch);
                DataUtil.scratch[0] = DataUtil.faceTable[0][0];
                card.applyParts(1, DataUtil.scratch);
                DataUtil.scratch[0] = DataUtil.bodyTable[0][0];
                DataUtil.scratch[1] = DataUtil.hairTable[0][0];
                card.applyParts(2, DataUtil.scratch);
                card.focusIndex = -1;
                card.setFrame(31, card.focusIndex);
                this.currentChar = card;
                GameScreen.game.prepare(15458003);
                this.drawStateContent(GameScreen.game.getGraphics());
                this.drawItems();
                return;
            }
            case 6:
                GameScreen.game.menu.add(new ListBox(this.buildGroupLabels(), (byte)90, 140, 160, 20, 38, 20,
                        new short[]{0, 0, 0, 0, 0}, 5, 0, 10, 10, ResourceCache.gap, 1));
                this.drawStateContent(GameScreen.game.prepare(16777215));
                this.drawItems();
                return;
            case 7:
                GameScreen.game.menu.add(new MenuItem((byte)0, 86, 20, 88, 170, 17,
                        new short[]{0, 0, 0, 0, 0}, "Chon", true, true));
                GameScreen.game.prepare(16777215);
                this.drawStateContent(GameScreen.game.getGraphics());
                this.drawItems();
                return;
            case 8:
                GameScreen.game.menu.add(new InputField((byte)4, 80, 25, 50, 20, 20, "Xin vui long nhap TK",
                        "", 12, new short[]{4, 1, 0, 0, 0}, true, true));
                GameScreen.game.menu.add(new InputField((byte)5, 80, 25, 50, 50, 20, "Nhap MK",
                        "", 15, new short[]{0, 2, 1, 1, 1}, true, true));
                GameScreen.game.menu.add(new InputField((byte)6, 80, 25, 50, 80, 20, "Nhap MK moi",
                        "", 15, new short[]{1, 3, 2, 2, 2}, true, true));
                GameScreen.game.menu.add(new InputField((byte)14, 80, 25, 50, 110, 20, "Nhap lai MK",
                        "", 15, new short[]{2, 4, 3, 3, 3}, true, true));
                GameScreen.game.menu.add(new MenuItem((byte)0, 80, 20, 88, 140, 17,
                        new short[]{3, 0, 4, 4, 4}, "Sua doi", true, true));
                GameScreen.game.prepare(0);
                this.drawItems();
                return;
            // Requests commands 83 and 84. paintScreen then calls loadGameData every frame until
            // the replies have filled the tables.
            case 9:
                Session.request(83);
                Session.request(84);
                return;
            case 10:
                // Arrow positions for the help panel: the up arrow at (119, 66) and the down arrow
                // at (119, 251).
                this.startPos[0] = 119;
                this.startPos[1] = 66;
                this.endPos[0] = 119;
                this.endPos[1] = 251;
                DataUtil.drawPanel(this.siteName, 42, 70, 156, 174, true, true, 0);
                // Item 127 at the top and item 21 at the bottom are the scroll buttons that
                // handleCommand maps to up and down.
                GameScreen.game.menu.add(new MenuItem((byte)127, 10, 10, 84, 1, 20, DataUtil.buttonLinks[2],
                        "", true, true));
                GameScreen.game.menu.add(new MenuItem((byte)21, 10, 10, 84, 192, 20, DataUtil.buttonLinks[3],
                        "", true, true));
                GameScreen.game.prepare(16773069);
                DataUtil.drawBackdrop(GameScreen.game.getGraphics(), 16773069, 16773069, 0, 0, 176, 204, 2);
                return;
            // A single full-screen item 35, whose box drawStateContent fills with the panel
            // colour.
            case 11:
                GameScreen.game.menu.add(new InputField((byte)35, 176, 208, 0, 0, 20,
                        new short[]{0, 0, 0, 0, 0}, true, true));
                this.drawStateContent(GameScreen.game.getGraphics());
                return;
            default:
                return;
        }
    }

    /**
     * Per-frame painter. It draws the logo, then the current state's changing parts over the
     * static ones from showScreen. Most branches end with dialogs, menu paint, refresh and
     * handleKeys, so input is processed once per painted frame; state 10 reads its keys directly
     * and state 9 only loads data.
     */
    public final void paintScreen(Graphics g) {
        GameScreen.game.logoImage.draw(g, 0, 0, 20);
        switch (this.state) {
            case 0: {
                // The three rows are drawn from cursor and topIndex every frame, so scrolling
                // needs no rebuild of the menu.
                GameScreen.game.frameImage.draw(g, 120, 167, 17);
                this.drawMenuItem(g, (MenuItem)GameScreen.game.menu.find((byte)0));
                this.drawMenuItem(g, (MenuItem)GameScreen.game.menu.find((byte)1));
                this.drawMenuItem(g, (MenuItem)GameScreen.game.menu.find((byte)2));
                Dialog dialog = (Dialog)GameScreen.game.menu.find((byte)26);
                if (dialog != null) {
                    dialog.paint(g);
                }

                DataUtil.drawDialogs(g);
                GameScreen.game.refresh();
                this.handleKeys();
                return;
            }
            case 1: {
                GameScreen.game.prepare(g, 16777215);
                if (GameScreen.game.menu.find((byte)9) != null) {
                    this.drawItemByState(g, GameScreen.game.menu.find((byte)9));
                }

                if (GameScreen.game.menu.find((byte)9) != null) {
                    this.drawItemByState(g, GameScreen.game.menu.find((byte)10));
                }

                SoftKeyBar.draw(g, "Chon", "Huy");
                if (GameScreen.game.menu.count() > 0) {
                    int count = GameScreen.game.menu.count();
                    for (int i = 0; i < count; ++i) {
                        Sprite item = GameScreen.game.menu.get(i);
                        if (item.type == 4) {
                            DataUtil.drawTextPlain(g, item.text, item.copyFrame(0)[0] + 5,
                                    item.copyFrame(0)[1] + 1, 0, true);
                        } else if (item.type == 5) {
                            // The password is masked: a typed "abc" is shown as "***", taken from
                            // passwordMask.
                            DataUtil.drawTextPlain(g, this.passwordMask.substring(0, item.text.length()),
                                    item.copyFrame(0)[0] + 5, item.copyFrame(0)[1] + 2, 0, true);
                        }
                    }
                }

                DataUtil.drawDialogs(g);
                DataUtil.drawTooltip(g);
                GameScreen.game.menu.paint(g);
                GameScreen.game.refresh();
                this.handleKeys();
                return;
            }
            case 2: {
                GameScreen.game.prepare(g, 16777215);
                if (GameScreen.game.menu.find((byte)9) != null) {
                    this.drawItemByState(g, GameScreen.game.menu.find((byte)9));
                }

                if (GameScreen.game.menu.find((byte)9) != null) {
                    this.drawItemByState(g, GameScreen.game.menu.find((byte)10));
                }

                SoftKeyBar.draw(g, "Chon", "Huy");
                if (GameScreen.game.menu.count() > 0 && GameScreen.game.menu.current() != null) {
                    int count = GameScreen.game.menu.count();
                    for (int i = 0; i < count; ++i) {
                        Sprite item = GameScreen.game.menu.get(i);
                        if (item.type == 4) {
                            DataUtil.drawTextPlain(g, item.text, item.copyFrame(0)[0] + 5,
                                    item.copyFrame(0)[1] + 1, 0, true);
                        } else if ((item.type == 5 | item.type == 14) && item.text.length() > 0) {
                            DataUtil.drawTextPlain(g, this.passwordMask.substring(0, item.text.length()),
                                    item.copyFrame(0)[0] + 5, item.copyFrame(0)[1] + 2, 0, true);
                        }
                    }
                }

                DataUtil.drawDialogs(g);
                GameScreen.game.menu.paint(g);
                GameScreen.game.refresh();
                this.handleKeys();
                return;
            }
            case 3: {
                GameScreen.game.prepare(g, 16777215);
                if (GameScreen.game.menu.find((byte)9) != null) {
                    this.drawItemByState(g, GameScreen.game.menu.find((byte)9));
                }

                if (GameScreen.game.menu.find((byte)10) != null) {
                    this.drawItemByState(g, GameScreen.game.menu.find((byte)10));
                }

                SoftKeyBar.draw(g, "Chon", "Huy");
                ListBox list = (ListBox)GameScreen.game.menu.find((byte)90);
                if (list != null) {
                    list.drawList(g);
                }

                GameScreen.game.menu.paint(g);
                GameScreen.game.refresh();
                this.handleKeys();
                return;
            }
            case 4: {
                GameScreen.game.prepare(g, 16777215);
                if (GameScreen.game.menu.find((byte)9) != null) {
                    this.drawItemByState(g, GameScreen.game.menu.find((byte)9));
                }

                if (GameScreen.game.menu.find((byte)9) != null) {
                    this.drawItemByState(g, GameScreen.game.menu.find((byte)10));
                }

                SoftKeyBar.draw(g, "Chon", "Huy");
                Sprite slotItem = null;
                g.setColor(16777215);
                for (int i = 0; i < this.charCount; ++i) {
                    switch (i) {
                        case 0:
                            slotItem = GameScreen.game.menu.find((byte)0);
                            break;
                        case 1:
                            slotItem = GameScreen.game.menu.find((byte)1);
                            break;
                        case 2:
                            slotItem = GameScreen.game.menu.find((byte)2);
                            break;
                        default:
                            break;
                    }

                    // Each filled slot's frame is whitened one pixel inside its border, covering
                    // the create label that showScreen drew. The card preview is then drawn
                    // centred, 5 pixels above the frame's bottom.
                    g.fillRect(slotItem.frames[0][0] + 1, slotItem.frames[0][1] + 1,
                            slotItem.frames[0][2] - 1, slotItem.frames[0][3] - 1);
                    int centerX = slotItem.frames[0][0] + (slotItem.frames[0][2] >> 1);
                    int bottomY = slotItem.frames[0][1] + slotItem.frames[0][3] - 5;
                    this.chars[i].drawPreview(g, centerX, bottomY);
                    this.chars[i].tick();
                }

                if (GameScreen.game.menu.find((byte)8) != null) {
                    this.drawItemByState(g, GameScreen.game.menu.find((byte)8));
                }

                Dialog dialog = (Dialog)GameScreen.game.menu.find((byte)26);
                if (dialog != null) {
                    new StringBuffer().append(GameScreen.game.menu.size()).append(" ")
                            .append(GameScreen.game.menu.count()).toString();
                }

                // delete-character confirmation
                if (dialog != null && dialog.style == 3) {
                    // The confirmation box is offset 32 by 58 from the dialog box, and all of its
                    // contents are placed relative to that corner.
                    int x = dialog.box[0] + 32;
                    int y = dialog.box[1] + 58;
                    g.setColor(235, 222, 211);
                    g.fillRect(x, y, dialog.box[2], dialog.box[3]);
                    DataUtil.drawText(g, "Xoa 1 N.vat", x + (dialog.box[2] >> 1), y + 4, 0, 1, 17);
                    g.setColor(16777215);
                    g.fillRect(x + 10, y + 32, 50, 58);
                    g.setColor(177, 104, 26);
                    g.drawRect(x + 10, y + 32, 50, 58);
                    this.currentChar.drawPreview(g, x + 35, y + 85);
                    g.setColor(16777215);
                    g.fillRect(x + 66, y + 32, 105, 58);
                    g.setColor(177, 104, 26);
                    g.drawRect(x + 66, y + 32, 105, 58);
                    g.setColor(177, 104, 26);
                    g.drawString(this.currentChar.name, x + 66 + 10, y + 32 + 2, 20);
                    DataUtil.icons.drawIcon(g, x + 66 + 10, y + 32 + 24, 45, 20);
                    DataUtil.drawFontText(g, GameScreen.game.fonts, this.currentChar.level,
                            x + 66 + 20, y + 32 + 24, 65280, 20);
                    // Draws the dialog's id after a fixed prefix, then the dialog field's text
                    // centred in the field's own frame.
                    DataUtil.drawText(g, new StringBuffer().append("Nhap ma:").append(dialog.id).toString(),
                            x + 26, y + 105, 0, 1, 20);
                    int[] frame = dialog.field.getFrame(0);
                    g.setColor(16777215);
                    g.fillRect(frame[0], frame[1], frame[2], frame[3]);
                    g.setColor(177, 104, 26);
                    g.drawRect(frame[0], frame[1], frame[2], frame[3]);
                    DataUtil.drawText(g, dialog.field.text, frame[0] + (frame[2] >> 1), frame[1] + 2, 0, 1, 17);
                    Sprite button = dialog.target;
                    DataUtil.icons.drawIcon(g, button.frames[0][0], button.frames[0][1], 7, 20);
                    DataUtil.drawText(g, button.text, button.frames[0][0] + (button.frames[0][2] >> 1),
                            button.frames[0][1] + 3, 8013066, 1, 17);
                }

                DataUtil.drawDialogs(g);
                GameScreen.game.menu.paint(g);
                GameScreen.game.refresh();
                this.handleKeys();
                return;
            }
            case 5:
                this.drawCharacterCreate(g);
                return;
            case 6: {
                GameScreen.game.prepare(g, 16777215);
                if (GameScreen.game.menu.find((byte)9) != null) {
                    this.drawItemByState(g, GameScreen.game.menu.find((byte)9));
                }

                if (GameScreen.game.menu.find((byte)10) != null) {
                    this.drawItemByState(g, GameScreen.game.menu.find((byte)10));
                }

                SoftKeyBar.draw(g, "Chon", "Huy");
                ListBox list = (ListBox)GameScreen.game.menu.find((byte)90);
                if (list != null) {
                    list.drawList(g);
                }

                DataUtil.drawDialogs(g);
                GameScreen.game.menu.paint(g);
                GameScreen.game.refresh();
                this.handleKeys();
                return;
            }
            case 7:
                GameScreen.game.prepare(g, 16777215);
                GameScreen.game.menu.paint(g);
                GameScreen.game.refresh();
                this.handleKeys();
                return;
            case 8: {
                g.setColor(16777215);
                // Clears a 240 by 320 area first, then highlights the focused item's frame in
                // yellow.
                g.fillRect(0, 0, 240, 320);
                DataUtil.drawOutlinedText(g, "Doi MK", 120, 20, 17, 16711680, 16776960);
                GameScreen.game.prepare(g, 16777215);
                if (GameScreen.game.menu.find((byte)9) != null) {
                    this.drawItemByState(g, GameScreen.game.menu.find((byte)9));
                }

                if (GameScreen.game.menu.find((byte)9) != null) {
                    this.drawItemByState(g, GameScreen.game.menu.find((byte)10));
                }

                SoftKeyBar.draw(g, "Chon", "Huy");
                if (GameScreen.game.menu.count() > 0) {
                    int[] frame = GameScreen.game.menu.current().copyFrame(0);
                    g.setColor(16776960);
                    g.drawRect(frame[0], frame[1], frame[2], frame[3]);
                    int count = GameScreen.game.menu.count();

                    for (int i = 0; i < count; ++i) {
                        Sprite item = GameScreen.game.menu.get(i);
                        if ((item.type == 4) | (item.type == 5)) {
                            DataUtil.drawTextPlain(g, item.text, item.copyFrame(0)[0] + 5,
                                    item.copyFrame(0)[1] + 1, 0, true);
                        }
                    }
                }

                GameScreen.game.refresh();
                this.handleKeys();
                return;
            }
            case 9:
                this.loadGameData(g);
                return;
            case 10:
                GameScreen.game.prepare(g, 16773069);
                DataUtil.drawHeader(g, 0, 20);
                SoftKeyBar.draw(g, null, "Back");
                // Arrows, scrolling and back are handled here only when the screen is taller than
                // 174 pixels, since handleKeys is not called in this state. Mask 262144 sends key
                // 7, which returns to the start menu.
                if (DataUtil.screenHeight > 174) {
                    DataUtil.icons.drawArrow(g, this.startPos[0], this.startPos[1], 5, 0);
                    DataUtil.icons.drawArrow(g, this.endPos[0], this.endPos[1], 6, 0);
                    if (GameScreen.isPressed(ResourceCache.keyUp)) {
                        DataUtil.scrollPanel(true, 8);
                    } else if (GameScreen.isPressed(ResourceCache.keyDown)) {
                        DataUtil.scrollPanel(false, 8);
                    }

                    if (GameScreen.justPressed(262144)) {
                        this.handleCommand((byte)-1, (byte)7);
                    }

                    GameScreen.game.refresh();
                }
                return;
            default:
                return;
        }
    }
}
