import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One side of the battle: its slots in canvas.units, fog, items, reinforcements and upgrades,
 * the human player's turn, and the action steps that TacticsAi shares.
 */
public class Tile {
    /**
     * Damage a class must deal for each of its five upgrade levels; points restart at each level.
     */
    public static int[][] upgradeCosts = new int[][]{
            {50, 100, 150, 200, 250},
            {100, 200, 300, 400, 500},
            {150, 300, 450, 600, 750},
            {150, 300, 450, 600, 750}};
    // Reinforcement kinds per option for side 0; side 1 takes the next kind of each pair.
    private static final int[] reinforcementKinds = new int[]{0, 2, 9};

    public GameCanvas canvas = GameCanvas.getInstance();
    public int firstIndex;
    public int count;
    public int selectedIndex;
    public int turnId;
    public boolean active;
    public boolean[][] fog = new boolean[20][22];
    public int[][] positions = new int[15][2];
    public boolean[] spent = new boolean[15];
    public boolean[] highlighted = new boolean[15];
    public boolean[] unlocked = new boolean[3];
    public int[] upgradePoints = new int[4];
    public byte[] upgradeLevel = new byte[4];
    /**
     * Step machine: 10 idle, 11 an actor turning, walking or striking, 25 the cursor travelling to
     * a target, 17 to 21 a skill (waiting for its tile while skillCol is -1).
     */
    public int actionCode;
    public int lastOption;
    public int pendingOption;
    public int cooldown;
    public int tileCol;
    public int tileRow;
    public int drawX;
    public int drawY;
    public int cursorX;
    public int cursorY;
    public int phase;
    public int nextUnitId;
    public Unit actor;
    public Unit target;
    public boolean hasTarget;
    public boolean skipPressed;
    public int waitTicks;
    private int skillCol = -1;
    private int skillRow;
    private short lastKeys;

    public void init(int first, int count, short side, boolean fresh) {
        firstIndex = first;
        this.count = count;
        turnId = side;
        selectedIndex = -1;
        actionCode = 10;
        pendingOption = -1;
        lastOption = -1;
        phase = 0;
        cooldown = 0;
        active = false;
        hasTarget = false;
        skillCol = -1;
        // Reinforcement ids start above the ids the level files use.
        nextUnitId = 60 + 20 * side;
        for (int i = 0; i < 15; i++) {
            spent[i] = true;
            highlighted[i] = false;
        }
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 22; y++) {
                fog[x][y] = true;
            }
        }
        // Upgrades carry over between levels of one campaign.
        if (fresh) {
            for (int i = 0; i < 4; i++) {
                upgradePoints[i] = 0;
                upgradeLevel[i] = 0;
            }
        }
    }

    public Tile getPartner() {
        return canvas.boards[1 - turnId];
    }

    public void revealAround(int col, int row, int radius) {
        for (int x = col - radius; x <= col + radius; x++) {
            for (int y = row - radius; y <= row + radius; y++) {
                if (canvas.inBounds(x, y) && (x - col) * (x - col) + (y - row) * (y - row) <= radius * radius) {
                    fog[x][y] = false;
                }
            }
        }
    }

    // An unspent item of this side lies on the cell.
    public boolean hasItemAt(int x, int y) {
        return itemAt(x, y) >= 0;
    }

    // An unspent item of this side that the other side has found lies on the cell.
    public boolean hasKnownItemAt(int x, int y, int viewer) {
        int item = itemAt(x, y);
        return item >= 0 && highlighted[item];
    }

    private int itemAt(int x, int y) {
        for (int i = 0; i < 15; i++) {
            if (!spent[i] && positions[i][0] == x && positions[i][1] == y) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Next living unit of this side after slot from that may still act, wrapping round; -1 if
     * there is none.
     */
    public int findNextReady(int from) {
        if (count <= 0) {
            return -1;
        }
        if (from < firstIndex || from >= firstIndex + count) {
            from = firstIndex + count - 1;
        }
        for (int n = 1; n <= count; n++) {
            int i = firstIndex + (from - firstIndex + n) % count;
            if (!canvas.units[i].dead && canvas.units[i].ready) {
                return i;
            }
        }
        return -1;
    }

    public int selectFrom(int from) {
        selectedIndex = findNextReady(from - 1);
        return selectedIndex;
    }

    // Starts this side's turn and returns the unit it selects, or -1.
    public int nextUnit() {
        for (int i = firstIndex; i < firstIndex + count; i++) {
            if (!canvas.units[i].dead) {
                canvas.units[i].endAction();
            }
        }
        if (cooldown > 0) {
            cooldown--;
        }
        if (pendingOption >= 0) {
            deliverReinforcement();
        }
        actionCode = 10;
        hasTarget = false;
        int index = selectFrom(firstIndex);
        if (index >= 0) {
            canvas.setViewport(canvas.units[index].pixelX, canvas.units[index].pixelY);
        }
        return index;
    }

    public void skipUnit() {
        if (selectedIndex >= 0) {
            canvas.units[selectedIndex].ready = false;
        }
        canvas.clearPathState();
        selectedIndex = findNextReady(selectedIndex);
        if (selectedIndex >= 0) {
            Unit unit = canvas.units[selectedIndex];
            canvas.setViewport(unit.pixelX, unit.pixelY);
            canvas.selectUnitAt(selectedIndex, true);
        }
        canvas.updateCursorTarget();
    }

    public void onKeyPressed(short keys) {
        short pressed = (short) (keys & ~lastKeys);
        lastKeys = keys;
        canvas.setKeys((short) (keys & 0xF));
        if ((pressed & 0x10) == 0) {
            return;
        }
        int col = canvas.getCenterCol();
        int row = canvas.getCenterRow();
        if (actionCode >= 17 && actionCode <= 20 && skillCol < 0) {
            // A queued skill applies to one of the marked neighbours; anywhere else drops it.
            if (canvas.getTileState(col, row) >= 0 && actor.distanceSquared(col, row) == 1) {
                startAction(actionCode, col, row);
            } else {
                actionCode = 10;
                canvas.clearPathState();
            }
            return;
        }
        if (actionCode != 10) {
            return;
        }
        Unit unit = fog[col][row] ? null : canvas.unitAt(col, row);
        int index = unit == null ? -1 : canvas.findUnitById(unit.id);
        if (unit != null && unit.team == turnId && unit.ready) {
            selectedIndex = index;
            canvas.selectUnitAt(index, true);
            canvas.updateCursorTarget();
            return;
        }
        if (selectedIndex < 0 || !canvas.units[selectedIndex].ready) {
            return;
        }
        Unit selected = canvas.units[selectedIndex];
        actor = selected;
        if (unit != null) {
            // Neutral units above movableCount are never targets.
            if (index < canvas.movableCount && unit.team != turnId && selected.canAttack(unit)) {
                target = unit;
                hasTarget = true;
                selected.startTurn(Unit.directionIndex(selected.cellX, selected.cellY, col, row));
                waitTicks = 8;
                actionCode = 11;
            }
            return;
        }
        canvas.selectTile(col, row);
        // The route's last cell is the start; the walk begins with the one before it.
        canvas.pathCount--;
        if (canvas.pathCount >= 0) {
            int[] step = canvas.pathBuffer[canvas.pathCount];
            selected.startTurn(Unit.directionIndex(selected.cellX, selected.cellY, step[0], step[1]));
            hasTarget = false;
            waitTicks = 0;
            actionCode = 11;
            canvas.cursorMode = 0;
        }
    }

    public void onKeyReleased(short keys) {
        lastKeys = keys;
        canvas.setKeys((short) (keys & 0xF));
    }

    // Called twice per frame in state 5.
    public int update() {
        cursorX = canvas.cursorPixelX;
        cursorY = canvas.cursorPixelY;
        // The reinforcement marker drops in from the top edge of the map.
        if (pendingOption >= 0 && phase > 0) {
            drawY += 11;
            if (drawY >= canvas.rowToPixel(tileRow)) {
                drawY = canvas.rowToPixel(tileRow);
                phase = 0;
            }
        }
        executeAiStep();
        return selectedIndex;
    }

    public void executeAiStep() {
        switch (actionCode) {
        case 11:
            actor.updateTurn();
            if (actor.turning) {
                return;
            }
            if (waitTicks > 0) {
                waitTicks--;
                return;
            }
            if (hasTarget) {
                strike();
                return;
            }
            if (actor.moving) {
                actor.updateMovement();
                canvas.setViewport(actor.pixelX, actor.pixelY);
                if (!actor.moving) {
                    enterCell();
                }
                return;
            }
            if (canvas.pathCount >= 0) {
                int[] step = canvas.pathBuffer[canvas.pathCount];
                actor.faceToward(actor.cellX, actor.cellY, step[0], step[1]);
                actor.setTarget(canvas.colToPixel(step[0]), canvas.rowToPixel(step[1]));
                return;
            }
            endWalk();
            return;
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
            if (skillCol < 0) {
                return;
            }
            actor.updateTurn();
            if (actor.turning || waitTicks-- > 0) {
                return;
            }
            applySkill();
            return;
        case 25:
            if (canvas.targetUnitIndex < 0) {
                active = false;
                actionCode = 10;
                return;
            }
            Unit unit = canvas.units[canvas.targetUnitIndex];
            if (canvas.steerCursorTo(unit.cellX, unit.cellY) == 0) {
                active = false;
                actionCode = 10;
            }
            return;
        default:
            return;
        }
    }

    // Arrival on a route cell: reveal around it; a hidden enemy item there explodes and ends the
    // walk.
    private void enterCell() {
        canvas.pathCount--;
        revealAround(actor.cellX, actor.cellY, actor.sight);
        Tile enemy = getPartner();
        int item = enemy.itemAt(actor.cellX, actor.cellY);
        if (item >= 0) {
            enemy.spent[item] = true;
            canvas.pathCount = -1;
            actor.hp -= actor.maxHpCurrent >> 1;
            if (actor.hp <= 0) {
                actor.reset();
            }
            canvas.playSound(3);
        }
    }

    private void endWalk() {
        if (actor.dead) {
            finishTurn(false);
            return;
        }
        actor.movePoints = canvas.getTileState(actor.cellX, actor.cellY);
        // Cost 5 without units is terrain class 4: the region around the cell changes hands.
        if (canvas.getMoveCost(actor.cellX, actor.cellY, false) == 5) {
            canvas.convertRegion(actor.cellX, actor.cellY);
        }
        finishTurn(hasPendingAttack());
    }

    private void strike() {
        int damage = actor.attack(target);
        int unitClass = actor.unitClass;
        // Only the player's upgrades in the campaign are shown and saved; the computer's come
        // from the difficulty.
        if (unitClass < 4 && turnId == 0 && !canvas.multiMode) {
            upgradePoints[unitClass] += damage;
            while (upgradeLevel[unitClass] < 5 && upgradePoints[unitClass] >= upgradeCosts[unitClass][upgradeLevel[unitClass]]) {
                upgradePoints[unitClass] -= upgradeCosts[unitClass][upgradeLevel[unitClass]];
                upgradeLevel[unitClass]++;
            }
        }
        if (target.dead) {
            target.reset();
            onUnitChanged(target);
        }
        // Track 3 is the hit; it also vibrates when vibration is on.
        canvas.playSound(3);
        finishTurn(false);
    }

    private void applySkill() {
        switch (actionCode) {
        case 17:
            int item = -1;
            for (int i = 0; i < 15 && item < 0; i++) {
                if (spent[i]) {
                    item = i;
                }
            }
            if (item >= 0) {
                positions[item][0] = skillCol;
                positions[item][1] = skillRow;
                spent[item] = false;
                highlighted[item] = false;
            }
            break;
        case 18:
            actor.capture(skillCol, skillRow);
            break;
        case 20:
            if (hasItemAt(skillCol, skillRow)) {
                spent[itemAt(skillCol, skillRow)] = true;
            } else if (getPartner().hasKnownItemAt(skillCol, skillRow, turnId)) {
                getPartner().spent[getPartner().itemAt(skillCol, skillRow)] = true;
            }
            break;
        default:
            Unit patient = canvas.unitAt(skillCol, skillRow);
            if (patient != null) {
                actor.heal(patient);
            }
            break;
        }
        skillCol = -1;
        finishTurn(false);
    }

    // Lets the running action finish at once, without its animation.
    public void finishAction() {
        while (actionCode == 11 || actionCode >= 17 && actionCode <= 21 && skillCol >= 0) {
            waitTicks = 0;
            executeAiStep();
        }
    }

    public void finishTurn(boolean keep) {
        if (!keep && actor != null) {
            actor.ready = false;
        }
        // TacticsAi keeps or drops its own selection: a forced step lets the unit go on.
        if (selectedIndex >= 0 && (canvas.units[selectedIndex].dead || !keep && !(this instanceof TacticsAi))) {
            selectedIndex = -1;
        }
        hasTarget = false;
        actionCode = 10;
        canvas.clearPathState();
        canvas.updateCursorTarget();
    }

    public boolean hasPendingAttack() {
        if (selectedIndex < 0 || canvas.units[selectedIndex].dead) {
            return false;
        }
        Unit unit = canvas.units[selectedIndex];
        Tile enemy = getPartner();
        for (int i = enemy.firstIndex; i < enemy.firstIndex + enemy.count; i++) {
            Unit other = canvas.units[i];
            if (!other.dead && !fog[other.cellX][other.cellY] && unit.canAttack(other)) {
                return true;
            }
        }
        return false;
    }

    public void onUnitChanged(Unit unit) {
    }

    // Action menu skills: the marked neighbours wait for the player's choice.
    public void queueSkill(Unit unit, int code) {
        actor = unit;
        skillCol = -1;
        actionCode = code;
    }

    public void startAction(int code, int col, int row) {
        actionCode = code;
        skillCol = col;
        skillRow = row;
        waitTicks = 6;
        actor.startTurn(Unit.directionIndex(actor.cellX, actor.cellY, col, row));
    }

    /**
     * Moves a unit into this side's slots, keeping canvas.units ordered as side 0, side 1, then
     * neutral units, with both sides' ranges and selections following.
     */
    public void addUnit(Unit unit) {
        Tile[] boards = canvas.boards;
        Unit[] units = canvas.units;
        int own = canvas.findUnitById(unit.id);
        if (own >= firstIndex && own < firstIndex + count || count >= 13) {
            return;
        }
        Unit[] selected = new Unit[2];
        for (int s = 0; s < 2; s++) {
            selected[s] = boards[s].selectedIndex >= 0 ? units[boards[s].selectedIndex] : null;
        }
        Vector order = new Vector(20);
        int[] counts = new int[2];
        for (int s = 0; s < 2; s++) {
            for (int i = boards[s].firstIndex; i < boards[s].firstIndex + boards[s].count; i++) {
                if (units[i] != unit) {
                    order.addElement(units[i]);
                }
            }
            if (s == turnId) {
                order.addElement(unit);
            }
            counts[s] = order.size() - (s == 0 ? 0 : counts[0]);
        }
        // Neutral units, then the unused slots.
        for (int i = canvas.movableCount; i < units.length; i++) {
            if (units[i] != unit) {
                order.addElement(units[i]);
            }
        }
        for (int i = 0; i < units.length; i++) {
            units[i] = (Unit) order.elementAt(i);
        }
        unit.team = (byte) turnId;
        boards[0].firstIndex = 0;
        boards[0].count = counts[0];
        boards[1].firstIndex = counts[0];
        boards[1].count = counts[1];
        canvas.movableCount = counts[0] + counts[1];
        for (int s = 0; s < 2; s++) {
            boards[s].selectedIndex = selected[s] == null ? -1 : order.indexOf(selected[s]);
            if (boards[s] instanceof TacticsAi) {
                ((TacticsAi) boards[s]).loadUnits();
            }
        }
    }

    public void setDestination(int px, int py, int option) {
        pendingOption = option;
        tileCol = canvas.pixelToCol(px);
        tileRow = canvas.rowOf(py);
        drawX = canvas.colToPixel(tileCol);
        drawY = -canvas.tileHeight;
        phase = 1;
    }

    // The called unit arrives at this side's turn start, if its cell and a slot are free.
    private void deliverReinforcement() {
        if (canvas.unitCount < canvas.units.length && count < 13 && canvas.unitAt(tileCol, tileRow) == null) {
            Unit unit = canvas.units[canvas.unitCount];
            unit.init(tileCol, tileRow, reinforcementKinds[pendingOption] + turnId, 6, (byte) turnId, (byte) nextUnitId);
            // It arrives only on a cell it could walk into, by the fill's move-cost rule.
            if (GameCanvas.unitCost(unit, canvas.getCostAt(tileCol, tileRow)) <= unit.movePoints) {
                nextUnitId++;
                // It counts as a neutral slot until addUnit moves it into this side.
                canvas.unitCount++;
                addUnit(unit);
                revealAround(tileCol, tileRow, unit.sight);
            }
        }
        startPlayerTurn();
    }

    public void startPlayerTurn() {
        lastOption = pendingOption;
        pendingOption = -1;
        cooldown = 4;
        actionCode = 10;
    }

    public void paintBoard(Graphics g, Image[] images) {
        // Image 15 is the impact shown on the target while it is struck.
        if (actionCode == 11 && hasTarget && !actor.turning) {
            g.drawImage(images[15], target.pixelX - canvas.scrollX, target.pixelY - canvas.scrollY, 0);
        }
        if (canvas.currentPlayer == canvas.activeBoard) {
            canvas.setLabels(Labels.texts[58], Labels.texts[canvas.pendingAction]);
        }
    }
}
