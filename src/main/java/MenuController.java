/*
 * Drives a game MIDlet's menus. buildScreen maps a numeric menu id to a splash, message, list,
 * dialog or text-input screen, or performs an action (starting, resuming or continuing a round)
 * and moves on by calling showMenu with another id. The callbacks onSelect, onTextEntered and
 * adjustValue receive the ids and value codes stored in each MenuItem, change shared state on the
 * midlet and its game, and re-enter buildScreen through showMenu. Fields such as m_nNextMenuNum,
 * m_nSelectedMenuNum and m_nSelectedIdx carry the next menu, the return menu and the row to
 * preselect between those calls, so the case that writes them must run before the callback that
 * reads them. initScreen loads fonts, settings, texts and default high scores, and drawBackground
 * paints the menu backdrop.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class MenuController extends BaseCanvas {

    /**
     * Menu id that sub-menus return to. A parent menu (6, 16, 26, 41, 54, 71) sets it before
     * opening children such as 17, 23, 27 and 32, and case 70 reads it again after a sound choice.
     */
    public int m_nSelectedMenuNum;
    /**
     * Record table being browsed. m_nTableDifficulty is 1-based (1..3) and indexes arrays with -1,
     * while course (0..3) and class (0..2) are 0-based; adjustValue keeps all three in these
     * ranges through clampValue.
     */
    public int m_nTableClass;
    public int m_nTableCourse;
    public int m_nTableDifficulty;
    /**
     * Menu reached when a settings or table list is confirmed (onSelect with command 29, 33, 34 or
     * 40) or after an action case finishes. Each case that opens such a list writes this field
     * first.
     */
    public int m_nNextMenuNum;
    /**
     * The packed difficulty, course and class times 100000, plus m_nRandomPart. Case 34 builds it,
     * onTextEntered parses it from text, case 39 decodes it, and case 13 uses it as the round
     * seed.
     */
    public int m_nCourseCode;
    /**
     * Row to preselect when a settings list is rebuilt. adjustValue sets it to the row of the
     * value it just changed, so the cursor stays on that row.
     */
    public int m_nSelectedIdx;

    /**
     * Five-digit random suffix of the course code, 0..99999, drawn each time the play menu (26) is
     * built.
     */
    public int m_nRandomPart;
    /**
     * Menu that the operator message dialog (76) leads to: 22 during startup, 6 after a failed
     * platform request.
     */
    public int m_nOperatorReturnMenu;

    /**
     * Scratch buffers shared by all cases. buildScreen empties both on entry, and cases that reuse
     * m_sbuffer2 for several values reset it in between.
     */
    public StringBuffer m_sbuffer = new StringBuffer(1023);
    public StringBuffer m_sbuffer2 = new StringBuffer(255);

    /**
     * Returns the screen for menu_id, or null when the case only changes state and hands over to
     * another id through showMenu. Cases that break out of the switch instead return to the
     * running game screen. Several cases fall through: the earlier case adds its setup and then
     * runs the shared code of the next one.
     */
    public final Screen buildScreen(int menu_id) {

        MessageScreen msgScreen = null;

        SplashScreen splashScreen = null;
        MenuList menuList = null;
        DialogScreen dialogScreen = null;
        TextInputScreen txtinputScreen = null;

        MenuItem menuItem = null;


        // Clearing both buffers here keeps text from the previous screen out of the dialog bodies
        // and value rows built below.
        m_sbuffer.setLength(0);
        m_sbuffer2.setLength(0);

        switch (menu_id) {
            case 1:
                // 0x003f equals 63, the id of the other image splash. Case 63 passes 2 in the same
                // slots, case 2 passes 4, and case 4 passes 0x0049, which equals 73.
                splashScreen = new SplashScreen(midlet, midlet.canvas, 0x00FFFFFF, 1000L, 2000L, -1, 0x003f, 0x003f, "/cn_splash.png", 0);
                return splashScreen;
            case 2:
                splashScreen = new SplashScreen(midlet, midlet.canvas, 0x000000, 1000L, 2000L, -1, 0x0004, 0x0004, null, 0x00010000);
                return splashScreen;
            case 4:
                msgScreen = new MessageScreen(midlet, midlet.canvas, midlet.texts.getText(0, 45), 1L, 0x0049, 0x0020);
                return msgScreen;
            case 6:
                // Main menu. Audio starts, the settings-row cursor resets to row 1, and
                // m_nSelectedMenuNum = 6 makes 6 the return target for the sub-menus opened from
                // here.
                midlet.audio.play("/menu");
                m_nSelectedIdx = 1;
                m_nSelectedMenuNum = menu_id;
                menuList = new MenuList(midlet, midlet.canvas, midlet.texts.getText(0, 8), 24, 0, 0x80008);
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 11), null, 26, 0, 0, 4));
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 32), null, 27, 0, 0, 4));
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 18), null, 32, 0, 0, 4));
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 44), null, 19, 0, 0, 4));
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 7), null, 74, 0, 0, 4));
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 36), null, 16, 0, 0, 4));
                // The operator entry appears only in operator modes 1 and 2. It opens the prompt
                // dialog 77 when an Operator-Prompt property exists; otherwise it goes straight to
                // the platform request in case 78.
                if(midlet.getOperatorMode() == 1 || midlet.getOperatorMode() == 2){
                    int idx = (midlet.getProperty("Operator-Prompt", true) != null)?77:78;
                    menuList.addItem(new MenuItem(midlet.getProperty("Operator-Menu", true), null, idx, 0, 0, 4));
                }
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 63), null, 24, 0, 0, 4));

                // Coming back to the main menu re-enables resume, which the play menu (26) checks
                // before offering saved games.
                midlet.resumeDisabled=false;
                return menuList;
            case 8:
                // New single-round game. Cases 8, 11 and 7 fall through: 8 resets continues, score
                // and time and copies the chosen level and difficulty, 11 adds a zero seed, and
                // all three call restartRound before the break hands control to the game screen.
                midlet.continueCount = 0;
                midlet.gameScreen.game.score = 0;
                midlet.gameScreen.game.elapsed = 0L;
                midlet.gameScreen.game.level = midlet.selectedLevel;
                midlet.gameScreen.game.stage = midlet.selectedLevel;
                midlet.gameScreen.game.difficulty = midlet.selectedDifficulty;
            case 11:
                midlet.gameScreen.game.seed = 0;
            case 7:
                midlet.gameScreen.game.restartRound();
                break;
            case 9:
                // Course game. Case 9 copies the selected course and difficulty. Case 13, also the
                // confirm target of the code summary in 39, seeds the round with m_nCourseCode, so
                // a given code always gives the same seed, and starts at the course's first level
                // from courseStartLevels.
                midlet.gameScreen.game.courseIndex = midlet.selectedCourse;
                midlet.gameScreen.game.difficulty = midlet.selectedDifficulty;
            case 13:
                midlet.gameScreen.game.seed = m_nCourseCode;
                midlet.gameScreen.game.gameCode = m_nCourseCode;
                midlet.gameScreen.game.level = midlet.courseStartLevels[midlet.gameScreen.game.courseIndex];
                midlet.gameScreen.game.stage = midlet.courseStartLevels[midlet.gameScreen.game.courseIndex];
                midlet.gameScreen.game.score = 0;
                midlet.gameScreen.game.elapsed = 0L;
                // Hands over to case 7, which restarts the round and shows the game screen, so no
                // screen is returned here.
                showMenu(7);
                midlet.continueCount = 0;
                return null;
            case 12:
                break;
            case 14:
            case 15:
                // Resume a saved game. The phase comes from saveMode and the stage keeps
                // resumeLevel, while level is capped at 20: resumeLevel 23 gives stage 23 and
                // level 20. Case 15 restores the saved seed, case 14 uses 0, and each resume
                // counts as one continue.
                midlet.gameScreen.game.phase = midlet.saveMode;
                midlet.gameScreen.game.difficulty = midlet.resumeDifficulty;
                midlet.gameScreen.game.stage = midlet.resumeLevel;
                if (midlet.resumeLevel < 21) {
                    midlet.gameScreen.game.level = midlet.resumeLevel;
                } else {
                    midlet.gameScreen.game.level = 20;
                }
                if (menu_id == 15) {
                    midlet.gameScreen.game.seed = midlet.savedSeed;
                } else {
                    midlet.gameScreen.game.seed = 0;
                }
                midlet.continueCount++;
                showMenu(7);
                return null;
            case 16:
                m_nSelectedMenuNum = 16;
                // Help menu. Entry 17 lists the topics and entry 18 shows the about dialog. The id
                // after the title (6 here) is the slot where other lists pass m_nSelectedMenuNum
                // as their return target.
                menuList = new MenuList(midlet, midlet.canvas, midlet.texts.getText(0, 35), 6, 0, 8);
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 22), null, 17, 0, 0, 4));
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 34), null, 18, 0, 0, 4));
                return menuList;
            case 17:
                menuList = new MenuList(midlet, midlet.canvas, midlet.texts.getText(0, 21), m_nSelectedMenuNum, 0, 8);
                // Five topics: item i takes its title from text 28 + i and targets menu 64 + i,
                // which case 64..68 maps back to page i.
                for (int i = 0; i < 5; i++) { 
                    menuList.addItem(new MenuItem(midlet.texts.getText(0, 28 + i), null, 64 + i, 0, 0, 4));
                }
                return menuList;
            case 18:
                // The about text is built from texts 133 and 134 placed around the version string.
                midlet.texts.appendText(m_sbuffer, 0, 133);
                m_sbuffer.append("1.0.0");
                midlet.texts.appendText(m_sbuffer, 0, 134);
                dialogScreen = new DialogScreen(midlet, midlet.canvas, midlet.texts.getText(0, 33), m_sbuffer.toString(), 16, 1, 0, -1,
                        168);
                return dialogScreen;
            case 19:
                showMenu(20); 
                return null;
            case 22:
                // Startup sound prompt. When sound is already off, the prompt is skipped and the
                // main menu opens. Otherwise 6 becomes the return target for case 70, and control
                // falls into the sound list.
                if (!midlet.soundOn) {
                    showMenu(6);
                    return null;
                } else {
                    m_nSelectedMenuNum = 6;
                }
            case 20:
            case 23:
                // Return target: none (-1) for the startup prompt, m_nSelectedMenuNum for 23 (the
                // pause menu sets it to 41), and the main menu for 20.
                menuList = new MenuList(midlet, midlet.canvas, midlet.texts.getText(0, 43), (menu_id == 22) ? -1 : (menu_id == 23) ? m_nSelectedMenuNum : 6, 1, 8);
                // Both rows carry val 1, which onSelect treats as the sound switch. The first row
                // has value 1 and the second has value 0, and both target 70 to save and go back.
                menuItem = new MenuItem(midlet.texts.getText(0, 58), null, 70, 1, 1, 4);
                menuList.addItem(menuItem);
                menuItem = new MenuItem(midlet.texts.getText(0, 59), null, 70, 1, 0, 4);
                menuList.addItem(menuItem);     

                // Row 0 is preselected when sound is enabled and row 1 when it is not; the startup
                // prompt always starts on row 0. For example, from case 20 with soundEnabled
                // false, selectedIndex = 1 - 0 = 1.
                int nTempAudioOption = ((midlet.audio.soundEnabled) ? 1 : 0);
                nTempAudioOption = (menu_id == 22) ? 1 : nTempAudioOption;
                menuList.setValue(midlet.soundOn ? 1 : 0);
                menuList.selectedIndex = 1 - nTempAudioOption;
                return menuList;
            case 24:
                dialogScreen = new DialogScreen(midlet, midlet.canvas, null, midlet.texts.getText(0, 41), 6, 5, -1, 0, 0x80E0);
                return dialogScreen;
            case 26: {
                // pseudo-random five-digit number from the clock (linear congruential step)
                int seed = (int) (System.currentTimeMillis() & 0x7fffffffL);
                // & binds looser than +, so the whole sum is masked to 31 bits before the shift.
                // The shifted value lies in 0..8388607, and % 100000 then brings it into 0..99999.
                m_nRandomPart = (seed * 1664525 + 1013904223 & 0x7fffffff) >> 8;
                m_nRandomPart %= 100000;
                // Play menu. It resets the table selection to the chosen difficulty and course 0,
                // and the settings cursor to row 1.
                m_nTableDifficulty = midlet.selectedDifficulty;
                m_nTableCourse = 0;
                m_nSelectedIdx = 1;
                menuList = new MenuList(midlet, midlet.canvas, midlet.texts.getText(0, 10), 6, 0, 8);
                // A resume entry appears only while resume is enabled and fewer than three
                // continues have been used: 56 for saveMode 2, 57 for saveMode 1, and none for
                // saveMode 0.
                if (!midlet.resumeDisabled && midlet.continueCount < 3) {
                    if (midlet.saveMode == 2) {
                        menuList.addItem(new MenuItem(midlet.texts.getText(0, 143), null, 56, 0, 0, 4));
                    } else if (midlet.saveMode == 1) {
                        menuList.addItem(new MenuItem(midlet.texts.getText(0, 145), null, 57, 0, 0, 4));
                    }
                }
                // While a save exists, each new-game entry first opens a warning dialog (31, 36,
                // 38) instead of the settings list or code entry (29, 34, 37). Confirming 31 or 36
                // leads to 30 or 35, which clear the save.
                boolean canResume = midlet.saveMode != 0 && !midlet.resumeDisabled && midlet.continueCount < 3;
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 13), null, canResume ? 31 : 29, 0, 0, 4));
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 15), null, canResume ? 36 : 34, 0, 0, 4));
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 16), null, canResume ? 38 : 37, 0, 0, 4));
                return menuList;
            }
            case 28:
                // Second player's setup. Case 28 switches the game to phase 4 and then reuses the
                // list code of 27 with player 1.
                midlet.gameScreen.game.phase = 4;
            case 27: {
                int player = menu_id == 28 ? 1 : 0;
                // Title text is 103 or 104 depending on the player. The second player's list
                // returns to the first player's list (27).
                menuList = new MenuList(midlet, midlet.canvas, midlet.texts.getText(0, 103 + player), menu_id == 28 ? 27 : m_nSelectedMenuNum, 0, 8);
                // Each setting is a pair of rows: a caption row with flag 131076, then a value row
                // with flag 262148. The value row's val code (10/11 for difficulty, 15/16 for
                // level) is what adjustValue switches on.
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 46), null, 0, 0, 0, 131076));
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 46 + midlet.gameScreen.game.playerDifficulty[0 + player]), null, 0, 10 + player, 0, 262148));
                // Levels are stored 0-based and shown 1-based.
                m_sbuffer2.append(midlet.gameScreen.game.playerLevel[0 + player] + 1);
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 55), null, 0, 0, 0, 131076));
                menuList.addItem(new MenuItem(m_sbuffer2.toString(), null, 0, 15 + player, 0, 262148));
                // Keeps the cursor on the row that adjustValue last changed.
                menuList.selectedIndex = m_nSelectedIdx;
                return menuList;
            }
            case 29:
            case 34: {
                // Opening a new-game settings list discards any save.
                midlet.saveMode = 0;
                // Menu 29 is the single-round list (difficulty and start level). Menu 34 is the
                // course list (difficulty, course, class and the resulting code).
                int titleId = menu_id == 34 ? 14 : 12;
                menuList = new MenuList(midlet, midlet.canvas, midlet.texts.getText(0, titleId), 26, 0, 8);
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 46), null, 0, 0, 0, 131076));
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 46 + midlet.selectedDifficulty), null, 0, 9, 0, 262148));
                if (menu_id == 34) {
                    menuList.addItem(new MenuItem(midlet.texts.getText(0, 50), null, 0, 0, 0, 131076));
                    menuList.addItem(new MenuItem(midlet.texts.getText(0, 51 + midlet.selectedCourse), null, 0, 12, 0, 262148));
                } else {
                    m_sbuffer2.append(midlet.selectedLevel + 1);
                    menuList.addItem(new MenuItem(midlet.texts.getText(0, 55), null, 0, 0, 0, 131076));
                    menuList.addItem(new MenuItem(m_sbuffer2.toString(), null, 0, 14, 0, 262148));
                }
                // Sets where onSelect goes when the list is confirmed: 8 starts a round in phase
                // 2, and 9 starts a course in phase 1.
                if (menu_id == 29) {
                    m_nNextMenuNum = 8;
                    midlet.gameScreen.game.phase = 2;
                } else {
                    m_nNextMenuNum = 9;
                    midlet.gameScreen.game.phase = 1;
                    m_sbuffer2.setLength(0);
                    m_sbuffer2.append(midlet.classLabels[midlet.gameScreen.game.classIndex]);
                    menuList.addItem(new MenuItem(midlet.texts.getText(0, 56), null, 0, 0, 0, 131076));
                    menuList.addItem(new MenuItem(m_sbuffer2.toString(), null, 0, 13, 0, 262148));
                    // code packs difficulty, course and class above the random five-digit part
                    m_nCourseCode = (midlet.selectedDifficulty - 1 | midlet.selectedCourse << 2 | midlet.gameScreen.game.classIndex << 4) * 100000 + m_nRandomPart;
                    m_sbuffer2.setLength(0);
                    m_sbuffer2.append(m_nCourseCode);
                    // Both code rows target 9 and carry val 13, the same code as the class row, so
                    // adjustValue changes the class from them too.
                    menuList.addItem(new MenuItem(midlet.texts.getText(0, 119), null, 9, 13, 0, 131076));
                    menuList.addItem(new MenuItem(m_sbuffer2.toString(), null, 9, 13, 0, 131076));
                }
                menuList.selectedIndex = m_nSelectedIdx;
                return menuList;
            }
            case 30:
                // Confirmed start-over warnings. Case 30 leads to the single-round list 29 and
                // case 35 to the course list 34. Case 71, reached by quitting from the pause menu,
                // leads to the play menu 26 with the main menu as its return target.
                m_nNextMenuNum = 29;
            case 35:
            case 71:
                if (menu_id == 71) {
                    m_nNextMenuNum = 26;
                    m_nSelectedMenuNum = 6;
                } else {
                    m_nSelectedMenuNum = 26;
                    if (menu_id == 35) {
                        m_nNextMenuNum = 34;
                    }
                }
                // When the abandoned save was a single-round game and recordScore(true) returns
                // true, name entry 53 is shown before the next menu. Because && short-circuits,
                // recordScore is called only when saveMode is 2.
                if (midlet.saveMode == 2 && midlet.gameScreen.game.recordScore(true)) {
                    m_nNextMenuNum = 53;
                }
                // The save is cleared and the settings written before control moves on.
                midlet.saveMode = 0;
                midlet.gameScreen.game.saveSettings();
                showMenu(m_nNextMenuNum);
                return null;
            case 72:
                m_nSelectedMenuNum = 71;
            case 31:
            case 36:
            case 38:
                // Warning text: text 71; then 69 for quitting a game (72), 74 for 31, or 75 for 36
                // and 38; then text 72; then 75 or 74 depending on saveMode; then text 73.
                midlet.texts.appendText(m_sbuffer, 0, 71);

                if (menu_id != 36 && menu_id != 38) {
                    if (menu_id == 72) {
                        midlet.texts.appendText(m_sbuffer, 0, 69);
                    } else {
                        midlet.texts.appendText(m_sbuffer, 0, 74);
                    }
                } else {
                    midlet.texts.appendText(m_sbuffer, 0, 75);
                }
                midlet.texts.appendText(m_sbuffer, 0, 72);
                if (midlet.saveMode == 1) {
                    midlet.texts.appendText(m_sbuffer, 0, 75);
                } else {
                    midlet.texts.appendText(m_sbuffer, 0, 74);
                }
                midlet.texts.appendText(m_sbuffer, 0, 73);
                // Confirming goes to menu_id - 1 (31→30, 36→35, 38→37, 72→71). Backing out goes to
                // the pause menu 41 for 72, and to the play menu 26 otherwise.
                dialogScreen = new DialogScreen(midlet, midlet.canvas, midlet.texts.getText(0, 68), m_sbuffer.toString(),
                        (menu_id == 72) ? 41 : 26, 5, menu_id - 1, 0, 0x80E8);
                return dialogScreen;
            case 32:
                // Records menu. The tables start at difficulty 1, course 0 and class 0, and
                // m_nNextMenuNum = 32 makes confirming a table return here.
                m_nTableDifficulty = 1;
                m_nTableClass = 0;
                m_nTableCourse = 0;
                m_nSelectedIdx = 0;
                m_nNextMenuNum = menu_id;
                menuList = new MenuList(midlet, midlet.canvas, midlet.texts.getText(0, 17), m_nSelectedMenuNum, 0, 8);
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 30), null, 33, 0, 0, 4));
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 31), null, 40, 0, 0, 4));
                return menuList;
            case 33: {
                StringBuffer buffer = new StringBuffer(80);
                // Width that one extra space adds. It turns leftover pixels into a count of
                // padding spaces.
                int spaceWidth = midlet.stringWidth("  ") - midlet.stringWidth(" ");
                menuList = new MenuList(midlet, midlet.canvas, midlet.texts.getText(0, 17), m_nNextMenuNum, 0, 8);
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 46 + m_nTableDifficulty), null, 0, 5, 0, 262148));
                for (int rank = 0; rank < 5; rank++) {
                    m_sbuffer2.setLength(0);
                    buffer.setLength(0);
                    // A zero score marks an empty slot, which is shown as a single space.
                    if (midlet.highScores[m_nTableDifficulty - 1][rank] != 0) {
                        m_sbuffer2.append(rank + 1);
                        m_sbuffer2.append(". ");
                        // Names are up to eight bytes and end at the first zero byte.
                        // onTextEntered pads short names with spaces, and those spaces are printed
                        // too.
                        for (int c = 0; c < 8 && midlet.highScoreNames[m_nTableDifficulty - 1][rank][c] != 0; c++) {
                            m_sbuffer2.append((char) midlet.highScoreNames[m_nTableDifficulty - 1][rank][c]);
                        }
                        buffer.append(midlet.highScores[m_nTableDifficulty - 1][rank]);
                        // pad with spaces so the score lines up at the right edge
                        int padding = (227 - midlet.stringWidth(m_sbuffer2.toString()) - midlet.stringWidth(buffer.toString())) / spaceWidth;
                        for (int s = 0; s < padding; s++) {
                            m_sbuffer2.append(" ");
                        }
                        m_sbuffer2.append(midlet.highScores[m_nTableDifficulty - 1][rank]);
                    } else {
                        m_sbuffer2.append(" ");
                    }
                    menuList.addItem(new MenuItem(m_sbuffer2.toString(), null, 0, 0, 0, 131076));
                }
                return menuList;
            }
            case 37:
                // Code entry with digits only. It continues to 39, which decodes the number that
                // onTextEntered (id 37) stored in m_nCourseCode.
                txtinputScreen = new TextInputScreen(midlet, midlet.canvas, midlet.texts.getText(0, 40), "", 26, 1, 39, 4, 7,
                        "0;1;2;3;4;5;6;7;8;9;;;", ';', 200);
                return txtinputScreen;
            case 39: {
                // Reverses the packing of case 34. For 2912345, packed is 29, giving difficulty
                // (29 & 3) + 1 = 2, course (29 >> 2) & 3 = 3 and class (29 >> 4) & 3 = 1. Bits
                // above the class field are ignored.
                int packed = m_nCourseCode / 100000;
                int difficulty = (packed & 3) + 1;
                int course = packed >> 2 & 3;
                int classIdx = packed >> 4 & 3;
                // The masks already limit course to 0..3, so this check rejects only difficulty 4
                // and class 3. A failed parse leaves code 0, which decodes to difficulty 1, course
                // 0, class 0 and passes.
                if (difficulty >= 1 && difficulty <= 3 && course >= 0 && course < 21 && classIdx >= 0 && classIdx < 3) {
                    midlet.gameScreen.game.phase = 1;
                    midlet.gameScreen.game.difficulty = difficulty;
                    midlet.gameScreen.game.courseIndex = course;
                    midlet.gameScreen.game.classIndex = classIdx;
                    // Summary text: each caption is joined to its value by one backslash, and
                    // entries are separated by two.
                    midlet.texts.appendText(m_sbuffer2, 0, 46);
                    m_sbuffer2.append("\\");
                    midlet.texts.appendText(m_sbuffer2, 0, 46 + difficulty);
                    m_sbuffer2.append("\\\\");
                    midlet.texts.appendText(m_sbuffer2, 0, 50);
                    m_sbuffer2.append("\\");
                    midlet.texts.appendText(m_sbuffer2, 0, 51 + course);
                    m_sbuffer2.append("\\\\");
                    midlet.texts.appendText(m_sbuffer2, 0, 56);
                    m_sbuffer2.append("\\");
                    m_sbuffer2.append(midlet.classLabels[classIdx]);
                    m_sbuffer2.append("\\\\");
                    midlet.texts.appendText(m_sbuffer2, 0, 119);
                    m_sbuffer2.append(m_nCourseCode);
                    // Confirming starts the course through case 13. The error dialog below instead
                    // returns to code entry 37.
                    dialogScreen = new DialogScreen(midlet, midlet.canvas, midlet.texts.getText(0, 120), m_sbuffer2.toString(), 37, 1, 13, 4, 0x80E8);
                } else {
                    dialogScreen = new DialogScreen(midlet, midlet.canvas, midlet.texts.getText(0, 40), midlet.texts.getText(0, 57), 37, 1, 37, 4, 0xE8);
                }
                return dialogScreen;
            }
            case 40: {
                // Time records for one difficulty, course and class. Rows 0..2 are the three
                // selectors, so the m_nSelectedIdx values 0..2 set by adjustValue match them.
                int spaceWidth = midlet.stringWidth("  ") - midlet.stringWidth(" ");
                menuList = new MenuList(midlet, midlet.canvas, midlet.texts.getText(0, 19), m_nNextMenuNum, 0, 8);
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 46 + m_nTableDifficulty), null, 0, 6, 0, 262148));
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 51 + m_nTableCourse), null, 0, 7, 0, 262148));
                m_sbuffer2.setLength(0);
                m_sbuffer2.append(midlet.classLabels[m_nTableClass]);
                menuList.addItem(new MenuItem(m_sbuffer2.toString(), null, 0, 8, 0, 262148));
                for (int rank = 0; rank < 5; rank++) {
                    m_sbuffer2.setLength(0);
                    if (midlet.recordTimes[m_nTableDifficulty - 1][m_nTableCourse][m_nTableClass][rank] != 0L) {
                        m_sbuffer2.append(rank + 1);
                        m_sbuffer2.append(". ");
                        for (int c = 0; c < 8 && midlet.recordNames[m_nTableDifficulty - 1][m_nTableCourse][m_nTableClass][rank][c] != 0; c++) {
                            m_sbuffer2.append((char) midlet.recordNames[m_nTableDifficulty - 1][m_nTableCourse][m_nTableClass][rank][c]);
                        }
                        // Ten space widths are reserved for the time text that appendTime adds
                        // after the padding.
                        int padding = (227 - midlet.stringWidth(m_sbuffer2.toString()) - spaceWidth * 10) / spaceWidth;
                        for (int s = 0; s < padding; s++) {
                            m_sbuffer2.append(" ");
                        }
                        midlet.gameScreen.game.appendTime(m_sbuffer2, midlet.recordTimes[m_nTableDifficulty - 1][m_nTableCourse][m_nTableClass][rank]);
                    } else {
                        m_sbuffer2.append(" ");
                    }
                    menuList.addItem(new MenuItem(m_sbuffer2.toString(), null, 0, 0, 0, 131076));
                }
                menuList.selectedIndex = m_nSelectedIdx;
                return menuList;
            }
            case 41: {
                // Pause menu. Audio stops here and restarts only when case 7, 8 or 11 returns to
                // the game; resuming through 12 skips audio.resume.
                midlet.audio.stop();
                // Sub-menus 17 and 23 opened from here return to 41 through m_nSelectedMenuNum.
                m_nSelectedMenuNum = 41;
                menuList = new MenuList(midlet, midlet.canvas, midlet.texts.getText(0, 42), 12, 0, 8);
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 37), null, 12, 0, 0, 4));
                // Continue is offered only in phase 2 with fewer than three continues used. The
                // last allowed continue (count 2) goes through the warning in case 60; earlier
                // ones go straight to 61.
                if (midlet.continueCount < 3 && midlet.gameScreen.game.phase == 2) {
                    menuList.addItem(new MenuItem(midlet.texts.getText(0, 38), null, midlet.continueCount == 2 ? 60 : 61, 0, 0, 4));
                }
                // Quit goes directly through 62 in phase 4, and through the warning dialog 72
                // otherwise.
                int quitTarget = midlet.gameScreen.game.phase == 4 ? 62 : 72;
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 39), null, quitTarget, 0, 0, 4));
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 44), null, 23, 0, 0, 4));
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 22), null, 17, 0, 0, 4));
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 9), null, 6, 0, 0, 4));
                return menuList;
            }
            case 53: {
                // Name entry after a record. It chooses where to go once entry closes: back to the
                // single-round list 29 while a single-round save is active, to 62 (which picks 26
                // or 27 by phase) when pendingMenuReturn is set, and to the post-record menu 54
                // otherwise. pendingMenuReturn is cleared once read.
                m_nSelectedIdx = 1;
                if (midlet.saveMode == 2) {
                    m_nNextMenuNum = 29;
                } else if (midlet.pendingMenuReturn) {
                    midlet.pendingMenuReturn = false;
                    m_nSelectedMenuNum = 6;
                    m_nNextMenuNum = 62;
                } else {
                    m_nNextMenuNum = 54;
                }
                m_nTableDifficulty = midlet.gameScreen.game.difficulty;
                m_sbuffer2.setLength(0);
                // Prefills the last entered name from the byte copy kept on the midlet.
                for (int i = 0; i < midlet.playerNameLength; i++) {
                    m_sbuffer2.append((char) midlet.playerName[i]);
                }
                // In phase 1 the time table is pointed at the current course and class; otherwise
                // the score table for the game's difficulty is used.
                if (midlet.gameScreen.game.phase == 1) {
                    m_nTableCourse = midlet.gameScreen.game.courseIndex;
                    m_nTableClass = midlet.gameScreen.game.classIndex;
                }
                int returnMenu = midlet.gameScreen.game.phase == 1 ? 40 : 33;
                // Entry returns to the matching table, 40 or 33, and confirming that table then
                // follows m_nNextMenuNum.
                txtinputScreen = new TextInputScreen(midlet, midlet.canvas, midlet.texts.getText(0, 20), m_sbuffer2.toString(), 0, -1, returnMenu, 4, 8,
                        "0;1;abcABC2;defDEF3;ghiGHI4;jklJKL5;mnoMNO6;pqrsPQRS7;tuvTUV8;wxyzWXYZ9;;;", ';', 104);
                return txtinputScreen;
            }
            case 54:
                m_nSelectedMenuNum = menu_id;
                menuList = new MenuList(midlet, midlet.canvas, midlet.texts.getText(0, 140), 6, 0, 8);
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 141), null, 6, 0, 0, 4));
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 18), null, 32, 0, 0, 4));
                return menuList;
            case 56:
            case 57:
            case 60: {
                // With fewer than two continues used, the saved-game summary opens at once (58 for
                // 56, 59 otherwise); otherwise a warning comes first. From the pause menu the
                // count is 2, so 60 always gets the dialog, whose confirm goes to 61.
                if (midlet.continueCount < 2) {
                    showMenu(menu_id == 56 ? 58 : 59);
                    return null;
                }
                int confirmMenu = menu_id == 56 ? 58 : 59;
                int backMenu;
                if (menu_id == 60) {
                    backMenu = 41;
                    confirmMenu = 61;
                } else {
                    backMenu = 26;
                }
                dialogScreen = new DialogScreen(midlet, midlet.canvas, midlet.texts.getText(0, 68), midlet.texts.getText(0, 70), backMenu, 5, confirmMenu, 0, 0x80E8);
                return dialogScreen;
            }
            case 58:
            case 59: {
                // Saved-game summary: difficulty first, then level and score for 58, or course,
                // class and code for 59. m_nCourseCode is reloaded from gameCode, so the code
                // shown is the saved round's code.
                midlet.texts.appendText(m_sbuffer2, 0, 46);
                m_sbuffer2.append("\\");
                midlet.texts.appendText(m_sbuffer2, 0, 46 + midlet.resumeDifficulty);
                m_sbuffer2.append("\\\\");
                if (menu_id == 59) {
                    midlet.texts.appendText(m_sbuffer2, 0, 50);
                    m_sbuffer2.append("\\");
                    midlet.texts.appendText(m_sbuffer2, 0, 51 + midlet.gameScreen.game.courseIndex);
                    m_sbuffer2.append("\\\\");
                    midlet.texts.appendText(m_sbuffer2, 0, 56);
                    m_sbuffer2.append("\\");
                    m_sbuffer2.append(midlet.classLabels[midlet.gameScreen.game.classIndex]);
                    m_sbuffer2.append("\\\\");
                    m_nCourseCode = midlet.gameScreen.game.gameCode;
                    midlet.texts.appendText(m_sbuffer2, 0, 119);
                    m_sbuffer2.append(m_nCourseCode);
                } else {
                    midlet.texts.appendText(m_sbuffer2, 0, 55);
                    m_sbuffer2.append("\\");
                    m_sbuffer2.append(midlet.resumeLevel + 1);
                    m_sbuffer2.append("\\\\");
                    midlet.texts.appendText(m_sbuffer2, 0, 121);
                    m_sbuffer2.append("\\");
                    m_sbuffer2.append(midlet.gameScreen.game.savedScore);
                }
                int titleId = menu_id == 59 ? 144 : 142;
                // -44 + menu_id maps 58 to 14 and 59 to 15, the two resume cases.
                dialogScreen = new DialogScreen(midlet, midlet.canvas, midlet.texts.getText(0, titleId), m_sbuffer2.toString(), 26, 1, -44 + menu_id, 4, 0x80E8);
                return dialogScreen;
            }
            case 61:
                // Continue from the pause menu. It counts the continue, reseeds with 0, restarts
                // through beginRound, and returns through 12, which shows the game screen without
                // resuming audio.
                midlet.continueCount++;
                midlet.gameScreen.game.seed = 0;
                midlet.gameScreen.game.beginRound(false, true, false);
                showMenu(12);
                return null;
            case 62:
                // Leaves a game for the list it came from: phases 1 and 2 go to the play menu 26,
                // and phase 4 to the two-player list 27. Any other phase reuses the current
                // m_nNextMenuNum.
                switch (midlet.gameScreen.game.phase) {
                    case 1:
                    case 2:
                        m_nNextMenuNum = 26;
                        break;
                    case 4:
                        m_nNextMenuNum = 27;
                        break;
                    default:
                        break;
                }
                showMenu(m_nNextMenuNum);
                return null;
            case 63:
                splashScreen = new SplashScreen(midlet, midlet.canvas, 0x00FFFFFF, 1000L, 2000L, -1, 2, 2, "/s_gs60.png", 0);
                return splashScreen;
            case 64:
            case 65:
            case 66:
            case 67:
            case 68: {
                // Help page. Page 0..4 selects title 23 + page and body 135 + page; for example,
                // 66 shows texts 25 and 137. Back leads to the topic list 17.
                int page = menu_id - 64;
                dialogScreen = new DialogScreen(midlet, midlet.canvas, midlet.texts.getText(0, 23 + page), midlet.texts.getText(0, 135 + page), 17, 1, 0, -1, 168);
                return dialogScreen;
            }
            case 70:
                // Sound choice made: the settings are saved, then control returns to whichever
                // menu set m_nSelectedMenuNum (6 from the startup prompt or the main menu, 41 from
                // the pause menu).
                midlet.gameScreen.game.saveSettings();
                showMenu(m_nSelectedMenuNum);
                return null;
            case 73:
                // Startup language step. The title images are dropped here; drawBackground loads
                // them again on each call.
                midlet.titleImage1 = null;
                midlet.titleImage2 = null;
                midlet.titleImage3 = null;
                // A language that is already saved skips the list and continues to 75.
                if (midlet.language != 0) {
                    showMenu(75);
                    return null;
                }
            case 74: {
                int backMenu;
                int itemMenu;
                // From the main menu (74) the list returns to and continues with 6. At startup
                // (73) it has no return target and continues with 75.
                switch (menu_id) {
                    case 74:
                        backMenu = 6;
                        itemMenu = 6;
                        break;
                    default:
                        backMenu = -1;
                        itemMenu = 75;
                        break;
                }
                menuList = new MenuList(midlet, midlet.canvas, midlet.texts.getText(0, 7), backMenu, 0, 8);
                int selected = 0;
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 0), null, itemMenu, 17, 0, 4));
                // Language 0 means none has been chosen yet and is replaced by 17, so the first
                // row is preselected.
                if (midlet.language == 0) {
                    midlet.language = 17;
                }
                if (midlet.language == 17) {
                    selected = 0;
                }
                // Rows carry val codes 17..23 in order, but their text ids (0, 1, 5, 3, 2, 4, 6)
                // are not. selected follows the row, so language 20 preselects row 3.
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 1), null, itemMenu, 18, 0, 4));
                if (midlet.language == 18) {
                    selected = 1;
                }
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 5), null, itemMenu, 19, 0, 4));
                if (midlet.language == 19) {
                    selected = 2;
                }
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 3), null, itemMenu, 20, 0, 4));
                if (midlet.language == 20) {
                    selected = 3;
                }
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 2), null, itemMenu, 21, 0, 4));
                if (midlet.language == 21) {
                    selected = 4;
                }
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 4), null, itemMenu, 22, 0, 4));
                if (midlet.language == 22) {
                    selected = 5;
                }
                menuList.addItem(new MenuItem(midlet.texts.getText(0, 6), null, itemMenu, 23, 0, 4));
                if (midlet.language == 23) {
                    selected = 6;
                }
                menuList.selectedIndex = selected;
                return menuList;
            }
            case 75:
                // Operator mode 3 shows the Operator-Logo image as a splash, or the operator
                // message when no logo is set. Other modes go straight to the sound prompt 22.
                if (midlet.getOperatorMode() == 3){
                    String logo = midlet.getProperty("Operator-Logo", false);
                    if (logo != null) {
                        splashScreen = new SplashScreen(midlet, midlet.canvas, 0x000000, 10L, 200000000L, -1, 22, 22, "/" + logo, 0);
                        return splashScreen;
                    }
                    m_nOperatorReturnMenu = 22;
                    showMenu(76);
                    return null;
                }
                showMenu(22);
                return null;
            case 76:
                // Joins the operator message and the Operator-URL property with a space.
                // Confirming goes to m_nOperatorReturnMenu.
                m_sbuffer2.append(midlet.getProperty("Operator-Message", true));
                m_sbuffer2.append(" ");
                m_sbuffer2.append(midlet.getProperty("Operator-URL", false));
                dialogScreen = new DialogScreen(midlet, midlet.canvas, "", m_sbuffer2.toString(), 0, -1, m_nOperatorReturnMenu, 4, 0x60);
                return dialogScreen;    
            case 77:            
                // Confirming the operator prompt proceeds to 78; backing out returns to the main
                // menu.
                dialogScreen = new DialogScreen(midlet, midlet.canvas, midlet.getProperty("Operator-Menu", true), midlet.getProperty("Operator-Prompt", true),
                       6, 5, 78, 0, 0xE0);
                return dialogScreen;
            case 78: 
                String url = midlet.getProperty("Operator-URL", false);
                // In operator mode 1 a successful request exits the application, and other modes
                // return to the main menu. Any exception shows the operator message instead and
                // then returns to the main menu.
                try {
                    midlet.platformRequest(url);
                    if(midlet.getOperatorMode() == 1){
                        midlet.exitApp();
                    } else {
                        showMenu(6);
                    }
                } catch (Exception e) {
                    m_nOperatorReturnMenu = 6;
                    showMenu(76);
                }
                return null;
            default:
                return null;
        }
        // Reached only by the cases that break (7, 8, 11, 12): the game screen is shown, and audio
        // resumes except when returning through 12.
        midlet.showScreen(midlet.gameScreen);
        if (menu_id != 12) {
            midlet.audio.resume();
        }
        return null;
    }


    /**
     * Handles a confirmed row. Command 27 opens the second player's list, and command 28 starts
     * the two-player game with player index 1 and turn count 0. For the settings and table lists
     * (29, 33, 34, 40), confirming goes to m_nNextMenuNum. Any other command applies the row's
     * val: 1 switches sound, with vibration following it, and 17..23 set and save the language;
     * other val codes do nothing.
     */
    public final void onSelect(int command, int menu_id, int back_screen, int extra, int val,
            int value, boolean alt) {

        if (command == 27) {
            showMenu(28);
            return;
        }
        if (command == 28) {
            midlet.gameScreen.game.playerIndex = 1;
            midlet.gameScreen.game.turnCount = 0;
            showMenu(7);
            return;
        }

        if (command != 33 && command != 29 && command != 34 && command != 40) {
            switch (val) {  
                case 1: 
                    // value is the row's value field: 1 on the first row of the sound list and 0
                    // on the second.
                    midlet.soundOn = (value != 0);
                    midlet.audio.soundEnabled = midlet.soundOn;
                    midlet.audio.vibrationEnabled = midlet.soundOn;
                    return;
                case 17: 
                    // Language codes 17..23 map to text set names, and each choice is saved at
                    // once.
                    midlet.texts.setLanguage("eng");
                    midlet.language = val;
                    midlet.gameScreen.game.saveSettings();
                    return;
                case 18: 
                    midlet.texts.setLanguage("spa");
                    midlet.language = val;
                    midlet.gameScreen.game.saveSettings();
                    return;
                case 19: 
                    midlet.texts.setLanguage("fra");
                    midlet.language = val;
                    midlet.gameScreen.game.saveSettings();
                    return;
                case 20: 
                    midlet.texts.setLanguage("ger");
                    midlet.language = val;
                    midlet.gameScreen.game.saveSettings();
                    return;
                case 21: 
                    midlet.texts.setLanguage("czh");
                    midlet.language = val;
                    midlet.gameScreen.game.saveSettings();
                    break;
                case 22: 
                    midlet.texts.setLanguage("ita");
                    midlet.language = val;
                    midlet.gameScreen.game.saveSettings();
                    return;
                case 23: 
                    midlet.texts.setLanguage("por");
                    midlet.language = val;
                    midlet.gameScreen.game.saveSettings();
                    return;
                default:
                    break;
            }
            return;
        }
        // Settings and table lists move on to the menu that their build case stored.
        showMenu(m_nNextMenuNum);
    }

    /**
     * Receives the text from an input screen. Id 37 stores the code entry as a number, and id 53
     * stores the player name.
     */
    public final void onTextEntered(int menu_id, StringBuffer text) {
        switch (menu_id) {
            case 37:
                try {
                    // Text that is not a number, or too long for int, throws, and the code becomes
                    // 0.
                    m_nCourseCode = Integer.parseInt(text.toString());
                    return;
                } catch (Exception e) {
                    m_nCourseCode = 0;
                    break;
                }
            case 53: 
                int i;
                int len = text.length();
                // The name is written as bytes into the slot given by game.playerIndex: in the
                // time records for the current difficulty, course and class in phase 1, or in the
                // score table for the difficulty otherwise. It is padded with spaces to eight
                // bytes and also copied to playerName for prefilling later. The (byte) cast keeps
                // only the low eight bits of each char.
                midlet.playerNameLength = len;
                if (midlet.gameScreen.game.phase == 1) {
                    for (i = 0; i < len; i++) {
                        midlet.recordNames[m_nTableDifficulty - 1][midlet.gameScreen.game.courseIndex][midlet.gameScreen.game.classIndex][midlet.gameScreen.game.playerIndex][i] = (byte) text.charAt(i);
                        midlet.playerName[i] = (byte) text.charAt(i);
                    }
                    for (i = len; i < 8; i++) {
                        midlet.recordNames[m_nTableDifficulty - 1][midlet.gameScreen.game.courseIndex][midlet.gameScreen.game.classIndex][midlet.gameScreen.game.playerIndex][i] = ' ';
                    }
                } else {

                    for (i = 0; i < len; i++) {
                        midlet.highScoreNames[m_nTableDifficulty - 1][midlet.gameScreen.game.playerIndex][i] = (byte) text.charAt(i);
                        midlet.playerName[i] = (byte) text.charAt(i);
                    }
                    for (i = len; i < 8; i++) {
                        midlet.highScoreNames[m_nTableDifficulty - 1][midlet.gameScreen.game.playerIndex][i] = ' ';
                    }
                }
                midlet.gameScreen.game.saveSettings();
                return;
            default:
                break;
        }

    }

    /**
     * Steps val by direction and wraps it within step..step + upperBound - 1, so upperBound is the
     * number of choices and step the lowest one. With upperBound 3 and step 1, 3 + 1 wraps to 1
     * and 1 - 1 wraps to 3; with upperBound 4 and step 0 the range is 0..3. Any overshoot lands on
     * the opposite end, so the result is always in range.
     */
    public final int clampValue(int val, int direction, int upperBound, int step) {
        val += direction;

        if (val > upperBound + step - 1) {
            val = step;
        } else if (val < step) {
            val = upperBound + step - 1;
        }
        return val;
    }

    /**
     * Changes the setting named by the row's val code by direction, records the row to reselect in
     * m_nSelectedIdx, then rebuilds through showMenu(command). Codes 5..8 drive the record tables,
     * 9 and 12..14 the new-game lists, and 10/11 and 15/16 the two players.
     */
    public final void adjustValue(MenuItem item, int command, int menu_id, int back_screen, int extra, int val, int value, int direction) {

        switch (val) {
            case 5: 
            case 6: 
                m_nTableDifficulty = clampValue(m_nTableDifficulty, direction, 3, 1);
                m_nSelectedIdx = 0;

                break;
            case 7: 
                m_nTableCourse = clampValue(m_nTableCourse, direction, 4, 0);
                m_nSelectedIdx = 1;

                break;
            case 8: 
                m_nTableClass = clampValue(m_nTableClass, direction, 3, 0);
                m_nSelectedIdx = 2;

                break;
            case 9: 
            case 10: 
            case 11: 
                if (val != 9) {
                    // val 10 and 11 address players 0 and 1.
                    midlet.gameScreen.game.playerDifficulty[val - 10] = clampValue(midlet.gameScreen.game.playerDifficulty[val - 10], direction, 3, 1);
                } else {
                    midlet.selectedDifficulty = clampValue(midlet.selectedDifficulty, direction, 3, 1);
                }
                m_nSelectedIdx = 1;

                break;
            case 12: 
                midlet.selectedCourse = clampValue(midlet.selectedCourse, direction, 4, 0);
                m_nSelectedIdx = 3;
                break;
            case 13: 
                midlet.gameScreen.game.classIndex = clampValue(midlet.gameScreen.game.classIndex, direction, 3, 0);
                m_nSelectedIdx = 5;

                break;
            case 14:
                int nApproached;
                // The start-level choice grows with progress: maxReached + 1 levels, up to 21.
                // With maxReached 4, the level wraps within 0..4.
                if (midlet.maxReached+1 > 21) {
                    nApproached = 21;
                } else {
                    nApproached = midlet.maxReached+1;
                }

                midlet.selectedLevel = clampValue(midlet.selectedLevel, direction, nApproached, 0);

                m_nSelectedIdx = 3;

                break;
            case 15:
            case 16: 
                m_nSelectedIdx = 3;
                // A player's start level covers 0..20 and is stored as a byte.
                midlet.gameScreen.game.playerLevel[val - 15] = (byte) clampValue(midlet.gameScreen.game.playerLevel[val - 15], direction, 21, 0);
                break;
            default:
                break;
        }
        showMenu(command);
    }

    /**
     * Loads resources for a screen group. Group 4 frees earlier resources and builds the menu font
     * and the game screen's resources. Group 1 attaches the game, loads saved settings, reapplies
     * the saved language, loads the global texts, then fills empty score slots.
     */
    public final void initScreen(int group) {
        switch (group) {
            case 4: 
                midlet.freeResources();
                midlet.font.load(midlet, "/menu_font.fnt", Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 3, 0);
                midlet.font.addColors(0xA2ADB5, 0xE80F0F);
                midlet.font.addColors(0x215C89, 0xC9C900);
                midlet.font.addColors(0x215C89, 0xFFFF00);
                midlet.font.build();
                midlet.gameScreen.loadResources();
                break;
            case 1: 
                midlet.gameScreen.game.attach(midlet);
                midlet.gameScreen.game.loadSettings();
                // Reapplies the saved language through the val switch of onSelect before the texts
                // load. Command 0 is not one of the list ids, so that switch runs.
                if (midlet.language != 0) {
                    onSelect(0, 0, 0, 0, midlet.language, 0, false);
                }
                midlet.texts.load(0, "global");
                // fill empty high score slots with default scores and names
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 5; j++) {
                        if (midlet.highScores[i][j] == 0)
                        {
                            // Default scores fall with rank and rise with difficulty: 2000 * (i +
                            // 1) * (5 - j) gives 10000 for the top slot of difficulty 1, and 30000
                            // down to 6000 for difficulty 3.
                            midlet.highScores[i][j] = 2000 * (i + 1) * (5 - j);
                            
                            m_sbuffer2.setLength(0);
                            // Default names come from texts 146..160, one per difficulty and rank,
                            // and are padded with spaces to eight bytes.
                            midlet.texts.appendText(m_sbuffer2, 0, 146 + i * 5 + j);
                            int len = m_sbuffer2.length();
                            for (int z = 0; z < len; z++) {
                                midlet.highScoreNames[i][j][z] = (byte) m_sbuffer2.charAt(z);
                            }
                            for (int z = len; z < 8; z++) {
                                midlet.highScoreNames[i][j][z] = ' ';
                            }
                        }

                    }
                }


                break;
            default:
                break;
        }
    }

    public final int defaultValue(int command, boolean alt, int menu_id, int back_screen, int extra, int val, int value) {
        // Returns 0 whatever the arguments.
        return 0;
    }

    /**
     * Draws the menu backdrop and three title images. The background is loaded once and kept in
     * the inherited field, while the title images are loaded again on every call; a failed load
     * leaves its field unchanged.
     */
    public final void drawBackground(int r) {
        if (background == null) {
            try {
                background = Image.createImage("/menu_bg.png");
            } catch (Exception e) {
            }
        }
     
        try {
            midlet.titleImage1 = Image.createImage("/s_title1.png");
        } catch (Exception e) {
           
        }
        try {
            midlet.titleImage2 = Image.createImage("/s_title2.png");
        } catch (Exception e) {
           
        }
        try {
            midlet.titleImage3 = Image.createImage("/s_title3.png");
        } catch (Exception e) {
           
        }

        // Aligns the background's bottom-right corner to (240, 320): subtracting half the size
        // twice gives y = 320 - height and x = 240 - width (one more for odd widths), so a 240x320
        // image lands at (0, 0). Anchor 0x14 is TOP | LEFT.
        int newx = 240 - (background.getWidth() >> 1);
        int newy = 320 - ((background.getHeight() + 1) >> 1);

        midlet.graphics.drawImage(background, newx - (background.getWidth() >> 1), newy - (background.getHeight() >> 1), 0x14); 

        // Title images are centred on x = 120 at heights 26, 157 and 254.
        midlet.graphics.drawImage(midlet.titleImage1, 120 - (midlet.titleImage1.getWidth() >> 1), 26 - (midlet.titleImage1.getHeight() >> 1), 0x14);

        midlet.graphics.drawImage(midlet.titleImage2, 120 - (midlet.titleImage2.getWidth() >> 1), 157 - (midlet.titleImage2.getHeight() >> 1), 0x14);

        midlet.graphics.drawImage(midlet.titleImage3, 120 - (midlet.titleImage3.getWidth() >> 1), 254 - (midlet.titleImage3.getHeight() >> 1), 0x14); 
    }

    /**
     * Passes the midlet to BaseCanvas and starts the table course at 0.
     */
    public MenuController(gs60dex parent) {
        super(parent);
        m_nTableCourse = 0;
    }

}
