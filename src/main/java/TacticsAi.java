/*
 * Runs a computer-controlled side of a turn-based grid battle on top of Tile. executeAiStep is
 * called repeatedly; in its actionCode 10 state it selects a ready unit and runs one step of that
 * unit's mode from unitModes. Modes hand work to each other: avoid, attack, support and retreat
 * set a target cell and switch to a forced move, and finishTurn later puts back the mode kept in
 * fallbackModes. saveUnitState and restoreUnitState keep one earlier order per slot in
 * savedActions, so a temporary order can be undone when it fails. Longer walks use an A* search
 * over openNodes and closedNodes; the resulting path is stored per slot in pathHistories and
 * walked a few cells at a time.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TacticsAi extends Tile {
   
    /**
     * Bonus added by scoreAttack, indexed [attacker unitClass][target unitClass]. With 4 rows,
     * only attacker classes 0 to 3 get a bonus, and the 5 columns cover target classes 0 to 4. For
     * example, a class 1 attacker against a class 0 target reads row 1, column 0 and adds 100.
     */
    public static final byte[][] typeAdvantage =
    new byte[][] {
           {30, 0, 80, 100, 90},
           {100, 50, 0, 80, 75},
           {0, 100, 50, 70, 80},
           {40, 0, 100, 60, 80}};

    /**
     * Each node is int[5]: x, y, accumulated move cost, that cost plus the distance estimate, and
     * the parent's index in closedNodes (-1 for the start). addOpenNode keeps this list ascending
     * by the fourth entry, so element 0 is the next node to expand.
     */
    public Vector openNodes = new Vector(10);       // Vector of int[] 
    /**
     * Expanded nodes in expansion order. A node's position here is the parent index its children
     * store, so during a search this list is only appended to.
     */
    public Vector closedNodes;     // Vector of int[] 
    public int[] unitModes;        // AI behavior mode per unit
    public int[] fallbackModes;    // Backup AI mode 
    public int[] actionCounters;   // Action counters per unit
    public int[][] targetCells;    // Target tile coordinates {x,y}
    public int[] targetIds;        // Target unit IDs  
    public Vector[] pathHistories;   // Movement path vectors      
    /**
     * Enemy picked by the latest mode step that searched for one. It is shared with
     * assignAttackers callers and hasPendingAttack, and it is overwritten by each such search.
     */
    public Unit targetUnit;        
    /**
     * Cell that update converts to pixels and passes to setDestination when it calls a
     * reinforcement option.
     */
    public int reinforcementCol;           
    public int reinforcementRow;            
    public Unit[] units;     
    /**
     * One saved order per slot: [0] the saved mode (0 means nothing saved), [1] and [2] the target
     * cell, [3] the action counter and [4] the target id. Which entries are filled depends on the
     * mode, as saveUnitState shows.
     */
    public int[][] savedActions;
    
    /**
     * Values stored in unitModes and fallbackModes. Value 7 has no name but is saved and restored
     * like AI_ATTACK_TARGET. A mode with no case in executeAiStep leaves the unit selected without
     * acting.
     */
    private static final byte AI_BLOCK = 1;
    private static final byte AI_AVOID = 2;
    private static final byte AI_ATTACK = 3;   
    private static final byte AI_ATTACK_WEAKEST = 4; 
    private static final byte AI_ATTACK_TARGET = 5;   
    private static final byte AI_ATTACK_ONCE = 6;
    private static final byte AI_FORCE_MOVE = 8;
    private static final byte AI_PRIORITY_ATTACK = 9;   
    private static final byte AI_SUPPORT_ATTACK = 10;
    private static final byte AI_RETREAT = 11;   
    private static final byte AI_SUPPORT = 12;

    /**
     * Number of nodes findPath may pop from openNodes before it gives up and reports no path.
     */
    private static final int AI_PATH_LIMIT = 200; 
    
    /**
     * Every per-slot array holds 13 slots, indexed by a unit's position within this side;
     * loadUnits fills units from the canvas.
     */
    public TacticsAi() {
        super();
        closedNodes = new Vector(10);
        unitModes = new int[13];
        fallbackModes = new int[13];
        actionCounters = new int[13];
        targetCells = new int[13][2];
        targetIds = new int[13];
        pathHistories = new Vector[13];
        units = new Unit[13];
        savedActions = new int[13][5];
        
        // Each slot gets its own vector, because pathHistories entries are cleared and refilled in
        // place.
        for (int i = 0; i < 13; i++) {
            pathHistories[i] = new Vector(5);
        }
    }

    /**
     * Sends other units of this side at target once the attacker has engaged it. Units in AI_AVOID
     * are always drafted. Units in AI_ATTACK_WEAKEST or AI_BLOCK join only within squared distance
     * 16 of the attacker, for example 4 cells in a line or offset (2,3), which gives 13. The
     * attacker is not excluded by identity, so it is committed again if its own mode qualifies.
     */
    private void assignAttackers(Unit attacker, Unit target) {
        for (int i = 0; i < count; i++) {
            Unit unit = units[i];
            if (!unit.dead) {
                int mode = unitModes[i];
                if (mode == AI_AVOID || 
                    ((mode == AI_ATTACK_WEAKEST || mode == AI_BLOCK)
                        && attacker.distanceSquared(unit.cellX, unit.cellY) <= 16)) {
                    commitAttack(target, i);
                }
            }
        }
    }
    
    //-----------------------------------------------------------------------------
    // A* pathfinding
    
    private static int[] findPathNode(Vector nodes, int x, int y) {
        // Scans from the newest node back, so the most recently added node at a cell wins; returns
        // null when no node has those coordinates.
        for (int i = nodes.size() - 1; i >= 0; i--) {
            int[] node = (int[]) nodes.elementAt(i);
            
            if (node[0] == x && node[1] == y) {
                return node;
            }
        }
        return null;
    }

    /**
     * Follows parent indexes from the last closed node, which findPath leaves as the reached
     * target, back to the start. The path therefore runs target first, with the next step last,
     * and the start cell is then dropped because the unit already stands there. Example: closed
     * nodes start (parent -1), A (parent 0) and target (parent 1) give the path [target, A]. If
     * the target is the start cell, the path ends up empty. This is valid only right after
     * findPath returned true.
     */
    private void buildPath(Vector path) {
        int index = closedNodes.size() - 1;
        
        while (true) {
            int[] node = (int[]) closedNodes.elementAt(index);
            path.addElement(node);
            
            if ((index = node[4]) == -1) {
                break;
            }
        }
        
        path.removeElementAt(path.size() - 1);
    }

    /**
     * Returns the living enemy with the smallest squared distance, the first one on ties, or null
     * when none is alive. Because of the starting bound of 10000, an enemy at squared distance
     * 10000 or more is never picked.
     */
    private Unit findNearestEnemy(Unit unit) {
        int nearestIndex = -1;
        int minDistSq = 10000;
        
        // The enemy side is the partner Tile; its units occupy canvas.units from its firstIndex
        // for count entries.
        Tile enemySide = getPartner();
        int enemyEnd = enemySide.firstIndex + enemySide.count;
        
        for (int j = enemySide.firstIndex; j < enemyEnd; j++) {
            Unit enemyUnit = canvas.units[j];
            
            if (!enemyUnit.dead) {
                int distSq = unit.distanceSquared(enemyUnit.cellX, enemyUnit.cellY);
                
                if (distSq < minDistSq) {
                    minDistSq = distSq;
                    nearestIndex = j;
                }
            }
        }
        
        if (nearestIndex >= 0) {
            return canvas.units[nearestIndex];
        }
        
        return null;
    }

    /**
     * A* search from the start cell to the target over the even-indexed entries of
     * Unit.DIRECTIONS, with checkUnits passed on to the canvas cost lookup. On success it returns
     * true with the target as the last element of closedNodes, ready for buildPath. When the open
     * list empties, or after AI_PATH_LIMIT expansions, it clears both lists and returns false.
     */
    private boolean findPath(int startX, int startY, int targetX, int targetY, 
                           Unit unit, boolean checkUnits) {

        int[] startNode = new int[5];    
        startNode[0] = startX;
        startNode[1] = startY;
        startNode[3] = 0;         
        startNode[2] = 0;
        // Parent -1 marks the root, where buildPath stops.
        startNode[4] = -1; 

        // Both lists are shared fields, so a new search first drops whatever an earlier one left.
        openNodes.removeAllElements();
        closedNodes.removeAllElements();
        addOpenNode(startNode);

        int[] neighbor;
        int steps = 0;

        while (openNodes.size() > 0) {
            // Element 0 has the lowest estimate because addOpenNode keeps the list sorted.
            int[] currentNode = (int[]) openNodes.elementAt(0);
            openNodes.removeElement(currentNode);

            // Check iteration limit
            if (++steps > AI_PATH_LIMIT) {
                closedNodes.removeAllElements();
                openNodes.removeAllElements();
                return false;
            }
                    
            // Check if target reached
            
            if (currentNode[0] == targetX && currentNode[1] == targetY) {
                // The target is appended last so buildPath can start from the end of closedNodes.
                closedNodes.addElement(currentNode);
                return true;
            }
            
            for (int dir = 6; dir >= 0; dir -= 2) {
                int nextX = currentNode[0] + Unit.DIRECTIONS[dir][0];
                int nextY = currentNode[1] + Unit.DIRECTIONS[dir][1];
                int baseCost = getMoveCost(nextX, nextY, unit, checkUnits);
                // cost is the accumulated cost through the current node; subtracting
                // currentNode[2] below recovers the single step's cost, and a step of 250 or more
                // is treated as impassable.
                int cost = currentNode[2] + baseCost; 
                
                // Skip impassable steps and cells already reached as cheaply
                if (cost - currentNode[2] < 250 && 
                    !isReachableWithin(openNodes, nextX, nextY, cost) &&
                    !isReachableWithin(closedNodes, nextX, nextY, cost)) {

                    neighbor = new int[5];
                    neighbor[0] = nextX;
                    neighbor[1] = nextY;
                    neighbor[2] = cost;
                    // The estimate adds 10 per cell of Manhattan distance to the target. Example:
                    // stepping to (5,1) toward (2,3) with accumulated cost 20 gives 20 + 10 * (3 +
                    // 2) = 70.
                    neighbor[3] = cost + 10 * (Math.abs(nextX - targetX) + Math.abs(nextY - targetY));
                    // The current node is appended to closedNodes only after this loop, at index
                    // closedNodes.size(), so this value is its future position and works as the
                    // parent link.
                    neighbor[4] = closedNodes.size();
    
                    int[] existingNode;
                    
                    // A cheaper route to a cell already queued replaces the old entry, so the list
                    // holds one node per cell and stays sorted.
                    if ((existingNode = findPathNode(openNodes, nextX, nextY)) != null) {
                        if (existingNode[2] > cost) {
                            openNodes.removeElement(existingNode);
                            addOpenNode(neighbor);
                        }
                    } else {
                        addOpenNode(neighbor);
                    }
                }
            }
            
            closedNodes.addElement(currentNode);
        }
        
        // Reached when the open list ran empty without reaching the target.
        closedNodes.removeAllElements();
        openNodes.removeAllElements();
        
        return false;
    }

    /**
     * Takes the canvas cost of the cell. A cost of exactly 100 becomes 1000 for any unit class
     * other than 0, and the result then goes through GameCanvas.unitCost for this unit. findPath
     * compares the returned value with 250.
     */
    private int getMoveCost(int nextX, int nextY, Unit unit, boolean checkUnits) {
        int cost = canvas.getMoveCost(nextX, nextY, checkUnits);
        
        if (cost == 100 && unit.unitClass != 0) {
            cost = 1000;
        }
        
        return GameCanvas.unitCost(unit, cost);
    }

    /**
     * True when the list already has a node at (x, y) whose accumulated cost is at or below
     * threshold, meaning the new route is no cheaper; false when the cell is absent.
     */
    private static boolean isReachableWithin(Vector nodes, int x, int y, int threshold) {
        int[] node = findPathNode(nodes, x, y);

        if (node == null) {
            return false;
        }

        return node[2] <= threshold;
    }

    /**
     * Higher is better for pickBestTarget: expected damage minus the target's remaining hp, plus
     * the typeAdvantage bonus. Example: damage 40 against 30 hp by a class 1 attacker on a class 0
     * target gives 40 - 30 + 100 = 110. Attackers of class 4 or above get no bonus because the
     * table has four rows.
     */
    private static int scoreAttack(Unit attacker, Unit target) {
        byte typeBonus = 0;
        
        if (attacker.unitClass < 4) {
            typeBonus = typeAdvantage[attacker.unitClass][target.unitClass];
        }
        
        return attacker.computeDamage(target) - target.hp + typeBonus;
    }

    /**
     * Orders slot unitIndex to close in on target. The mode becomes AI_ATTACK_WEAKEST with the
     * target's current cell as destination, and the cleared path makes the next step plan a fresh
     * route. A unit in AI_AVOID is not saved, because a restore with nothing saved returns it to
     * AI_AVOID anyway. saveUnitState keeps an earlier saved order if there is one.
     */
    private void commitAttack(Unit target, int unitIndex) {
        if (unitModes[unitIndex] != AI_AVOID) {
            saveUnitState(unitIndex);
        }
        
        unitModes[unitIndex] = AI_ATTACK_WEAKEST;
        targetCells[unitIndex][0] = target.cellX;
        targetCells[unitIndex][1] = target.cellY;
        targetUnit = target;
        pathHistories[unitIndex].removeAllElements();
    }

    /**
     * Inserts before the first node whose estimate is equal or greater, so openNodes stays
     * ascending and the newest node comes first among equal estimates. Example: estimates [40, 50,
     * 50, 70] with a new 50 become [40, 50 new, 50, 50, 70].
     */
    private void addOpenNode(int[] newNode) {
        boolean added = false;
        
        // Insert in priority order
        for (int i = 0; i < openNodes.size(); i++) {
            int[] existing = (int[]) openNodes.elementAt(i);
    
            if (existing[3] >= newNode[3]) {
                openNodes.insertElementAt(newNode, i);
                added = true;
                break;
            }
        }
        
        // Appended when the list is empty or every queued estimate is smaller.
        if (!added) {
            openNodes.addElement(newNode);
        }
    }

    /**
     * True when both units are alive and either one has the other in its attack range, or their
     * squared distance is below 16. For example, 3 cells in a line gives 9 and counts, while 4
     * cells gives 16 and does not.
     */
    private static boolean isAdjacentThreat(Unit attacker, Unit target) {
        if (!attacker.dead && !target.dead &&
            (attacker.inRange(target.cellX, target.cellY) ||
             target.inRange(attacker.cellX, attacker.cellY) ||
             attacker.distanceSquared(target.cellX, target.cellY) < 16)) {
            return true;
        }
        
        return false;
    }

    /**
     * Does nothing; slots keep their state, and dead units are filtered out by the dead checks in
     * each loop.
     */
    public final void onUnitChanged(Unit deadUnit) {
    }
    

    /**
     * Engages the first enemy in partner order that isAdjacentThreat reports. It returns true
     * after changing this slot's mode, and false with the mode untouched when no enemy qualifies.
     */
    private boolean attackNearbyEnemy(Unit unit, int unitIndex) {
        Tile enemySide = getPartner();
        
        // Look for adjacent enemy units
        for (int j = enemySide.firstIndex; j < enemySide.firstIndex + enemySide.count; j++) {
            Unit enemy = canvas.units[j];
            
            if (isAdjacentThreat(unit, enemy)) {
                if (unit.unitClass != 4) {
                    commitAttack(enemy, unitIndex);
                } else {

                    // Class 4 units retreat instead of attacking; handleAttackStep sends others at
                    // this enemy.
                    saveUnitState(unitIndex);
                    // saveUnitState ran first, so the retreat can later be undone to the earlier
                    // order.
                    unitModes[unitIndex] = AI_RETREAT;
                    targetUnit = enemy;
                }
                
                return true;
            }
        }
        
        return false;
    }

    /**
     * Each living class 4 unit that is not already supporting, or in AI_ATTACK_TARGET or
     * AI_ATTACK_ONCE, picks the living ally other than itself that is missing the most hp and
     * switches to AI_SUPPORT toward it. Example: allies missing 5 and 12 hp give the one missing
     * 12, and ties keep the lower slot. Allies at full hp are never chosen, so with no damaged
     * ally the unit keeps its mode.
     */
    private void selectSupportTarget() {
        for (int i = 0; i < count; i++) {
            Unit unit = units[i];
            
            if (!unit.dead && unit.unitClass == 4) {
                int mode = unitModes[i];
                
                if (mode == AI_ATTACK_TARGET || mode == AI_ATTACK_ONCE || 
                    mode == AI_SUPPORT || mode == AI_SUPPORT_ATTACK) {
                    continue;
                }
                
                // Find most damaged ally
                int maxDamage = 0;
                int targetIndex = -1;
                
                for (int j = 0; j < count; j++) {
                    Unit ally = units[j];
                    int damage = ally.maxHpCurrent - ally.hp;
                    
                    if (!ally.dead && unit != ally && damage > maxDamage) {
                        maxDamage = damage;
                        targetIndex = j;
                    }
                }
                
                if (targetIndex >= 0) {
                    saveUnitState(i);
                    unitModes[i] = AI_SUPPORT;
                    Unit healTarget = units[targetIndex];

                    targetCells[i][0] = healTarget.cellX;
                    targetCells[i][1] = healTarget.cellY;
                    // The id is stored and resolved later with findUnitById.
                    targetIds[i] = healTarget.id;
                    pathHistories[i].removeAllElements();
                }
            }
        }
    }

    // Override hasPendingAttack to handle unit-specific attacks
    public final boolean hasPendingAttack() {
        // When the base class finds no attack, the selected unit still counts as able to attack if
        // the shared targetUnit is alive and within its reach.
        boolean hasAttacks = super.hasPendingAttack();
        
        if (!hasAttacks) {
            Unit selectedUnit = canvas.units[selectedIndex];
            
            if (targetUnit != null && !targetUnit.dead && selectedUnit.canAttack(targetUnit)) {
                hasAttacks = true;
            }
        }
        
        return hasAttacks;
    }

    // Override finishTurn to cleanup AI state
    public final void finishTurn(boolean keep) {
        // Ends the selected unit's action and decides whether the AI keeps it selected. A forced
        // move returns to the mode that started it, and a support unit whose move points reach its
        // ready threshold moves on to AI_SUPPORT_ATTACK. After either change the selection is kept
        // even when keep is false, so the next executeAiStep continues with the same unit in its
        // new mode.
        if (selectedIndex >= 0) {
            Unit unit = canvas.units[selectedIndex];
            unit.ready = false;
            // Slot 0 is used if the unit is not found in units.
            int unitIndex = 0;
            
            // Find unit index
            for (int i = 0; i < count; i++) {
                if (units[i] == canvas.units[selectedIndex]) {
                    unitIndex = i;
                }
            }
            
            // Handle temporary forced movement
            boolean keepSelection = true;
            
            if (unitModes[unitIndex] == AI_FORCE_MOVE) {
                unitModes[unitIndex] = fallbackModes[unitIndex];
                keepSelection = false;
            }

            // Handle support behavior completion
            if (unitModes[unitIndex] == AI_SUPPORT && unit.movePoints >= unit.readyThresholdCurrent) {
                unitModes[unitIndex] = AI_SUPPORT_ATTACK;
                keepSelection = false;
            }
            
            if (!keep && keepSelection) {
                selectedIndex = -1;
            }
        }
        
        super.finishTurn(keep);
    }

    public final void onKeyPressed(short keyCode) {
        // Skip the AI turn on key 0x40
        if (!skipPressed && (keyCode & 0x40) != 0) {
            finishAction();
            skipPressed = true;
        }
    }

    public final void onKeyReleased(short keyCode) {
    }

    /**
     * Moves pendingOption into lastOption and clears it, so update may call a new reinforcement.
     * It sets cooldown to 4, which update needs at 0 or below before calling one. actionCode 10 is
     * the state in which executeAiStep picks units.
     */
    public final void startPlayerTurn() {
        lastOption = pendingOption;
        pendingOption = -1;
        cooldown = 4;
        actionCode = 10;
    }

    // Main turn update logic
    public final int update() {
        // Per-tick driver. It turns actionCode 31 back into 10, runs the base update, clears the
        // skip latch and may call reinforcements. With a living unit selected, it refreshes
        // support targets and starts canvas transition 53 before returning that unit's index;
        // otherwise it returns -1.
        canvas.cursorMode = 0;
        
        if (actionCode == 31) {
            actionCode = 10;
        }
    
        super.update();
        skipPressed = false;
        
        // Call reinforcements while none are under way
        if (pendingOption < 0) {
            int option = -1;
            
            // Only the first unlocked option of the three is used.
            for (int i = 0; i < 3; i++) {
                if (unlocked[i]) {
                    option = i;
                    break;
                }
            }
            
            // A reinforcement goes to the cell reinforcementCol, reinforcementRow only once
            // cooldown is 0 or below.
            if (option >= 0 && cooldown <= 0) {
                setDestination(canvas.colToPixel(reinforcementCol), canvas.rowToPixel(reinforcementRow), 
                    option);
            }
        }
        
        if (selectedIndex >= 0 && !canvas.units[selectedIndex].dead) {
            selectSupportTarget();
            canvas.startTransition(53);
            return selectedIndex;
        }
        
        return -1;
    }  

    public final void paintBoard(Graphics g, Image[] sprites) {
        super.paintBoard(g, sprites);
            
        // Labels are set only while skip has not been pressed since the last update.
        if (!skipPressed) {
            canvas.setLabels("", "\u8df3\u8fc7");
        }
    }

    /**
     * Undoes every temporary order still saved. Slots whose [0] entry is 0 are skipped, so they
     * keep their current mode.
     */
    public final void restoreSavedActions() {
        for (int i = 0; i < count; i++) {
            if (savedActions[i][0] != 0) {
                restoreUnitState(i);
            }
        }
    }
    
    /**
     * State machine advanced once per call according to actionCode. In state 10 it selects a unit
     * and continues only when skip is pressed or canvas.steerCursorTo toward the unit's cell
     * returns 0; otherwise a later call retries. One mode step then either changes the mode and
     * returns with the unit still selected, starts a move or attack in state 11, or releases the
     * unit. States 23 and 26 return to 10, and every other state goes to the base class.
     */
    public final void executeAiStep() {
        int currentUnitIndex;
        Unit currentUnit;
        
        canvas.pendingAction = 53;
        
        switch (actionCode) {
        default:
            super.executeAiStep();
            break;
            
        case 10:    // Main unit control loop
            // If findNextReady finds no unit either, the turn passes on.
            if (selectedIndex < 0) {
                selectedIndex = findNextReady(selectedIndex);
                GameCanvas.getInstance().cursorMode = 0;
                
                if (selectedIndex < 0) {
                    canvas.advanceTurn();
                    return;
                }
            }
            
            currentUnit = canvas.units[selectedIndex];
            int startCellX = currentUnit.cellX;
            int startCellY = currentUnit.cellY;
            
            // With skip pressed, the viewport jumps straight to the unit, and the short-circuit
            // below never steers the cursor.
            if (skipPressed) {
                canvas.setViewport(currentUnit.pixelX, currentUnit.pixelY);
            }
        
            if (skipPressed || canvas.steerCursorTo(startCellX, startCellY) == 0) {
                // Slot 2 is used if the unit is not found in units.
                currentUnitIndex = 2;
                
            // Find unit index
                for (int j = 0; j < count; j++) {
                    if (units[j] == currentUnit) {
                        currentUnitIndex = j;
                    }
                }
                
                canvas.selectUnitAt(selectedIndex, true);
                Tile enemySide = getPartner();
                
                switch (unitModes[currentUnitIndex]) {
                default:
                    return;
                    
                case AI_BLOCK:
                    handleAttackStep(currentUnit, currentUnitIndex);
                    return;
                    
                case AI_AVOID:
                    // AI_AVOID acts once per selection, tracked by actionCounters. With the
                    // counter at 0, the unit reacts to its nearest enemy and sets the counter to
                    // 1. The next time it is selected in this mode, the counter is reset and the
                    // unit released. With no living enemy, it reaches the releaseUnit after the
                    // switch.
                    targetUnit = findNearestEnemy(currentUnit);
                    
                    if (targetUnit != null) {
                        if (actionCounters[currentUnitIndex] <= 0) {
                            if (currentUnit.unitClass == 4 && 
                                isAdjacentThreat(currentUnit, targetUnit)) {
                                // A class 4 unit next to a threat flees. No state is saved here,
                                // so a later restore returns it to AI_AVOID.
                                actionCounters[currentUnitIndex] = 1;      
                                unitModes[currentUnitIndex] = AI_RETREAT;
                                
                                if (canvas.difficulty > 0) {
                                    assignAttackers(currentUnit, targetUnit);
                                }
                                
                                return;
                                
                            } else  if (isAdjacentThreat(currentUnit, targetUnit)) {
                                actionCounters[currentUnitIndex] = 1;
                                commitAttack(targetUnit, currentUnitIndex);
                                
                                if (canvas.difficulty > 0) {
                                    assignAttackers(currentUnit, targetUnit);
                                }
                                
                                return;
                                
                            } else {
                                // Otherwise the unit steps to a random neighbour whose tile state
                                // is not -1, through AI_FORCE_MOVE, which finishTurn turns back
                                // into AI_AVOID.
                                int candidateCount = 0;
                                int[][] candidates = new int[4][2];
                                
                                for (int dir = 6; dir >= 0; dir -= 2) {
                                    int checkX = startCellX + Unit.DIRECTIONS[dir][0];
                                    int checkY = startCellY + Unit.DIRECTIONS[dir][1];
                                    
                                    if (canvas.getTileState(checkX, checkY) != -1) {
                                        candidates[candidateCount][0] = checkX;
                                        candidates[candidateCount][1] = checkY;
                                        candidateCount++;
                                    }
                                }
                                
                                // With no usable neighbour, the unit is released below.
                                if (candidateCount > 0) {
                                    int selectedCandidate = GameCanvas.randomInt(candidateCount);
                                    
                                    fallbackModes[currentUnitIndex] = AI_AVOID;
                                    targetCells[currentUnitIndex][0] = candidates[selectedCandidate][0];
                                    targetCells[currentUnitIndex][1] = candidates[selectedCandidate][1];
                                    actionCounters[currentUnitIndex] = 1;
                                    unitModes[currentUnitIndex] = AI_FORCE_MOVE;
                                    
                                    return;
                                }
                            }
                            
                        } else {
                            actionCounters[currentUnitIndex] = 0;
                        }
                        
                        releaseUnit(currentUnitIndex);
                        return;
                    }
                    break;
                    
                case AI_ATTACK:
                case AI_ATTACK_WEAKEST:
                case AI_SUPPORT:
                    // The three modes share path following. AI_ATTACK_WEAKEST first checks whether
                    // the nearest enemy is already attackable and, if so, hands over to
                    // AI_PRIORITY_ATTACK. Otherwise the unit walks its stored path toward
                    // targetCells, planning one first when the path is empty.
                    targetUnit = findNearestEnemy(currentUnit);
                    
                    if (unitModes[currentUnitIndex] == AI_ATTACK_WEAKEST && 
                        targetUnit != null && currentUnit.canAttack(targetUnit)) {
                        
                        // This saves only if nothing is saved yet, so an order saved earlier by
                        // commitAttack is kept.
                        saveUnitState(currentUnitIndex);
                        targetIds[currentUnitIndex] = targetUnit.id;
                        
                        if (canvas.difficulty > 0) {
                            assignAttackers(currentUnit, targetUnit);
                        }
                        
                        unitModes[currentUnitIndex] = AI_PRIORITY_ATTACK;
                        return;
                    }
                    
                    // Planning and moving happen on separate calls: this branch only builds the
                    // path and returns.
                    if (pathHistories[currentUnitIndex].size() <= 0) {
                        boolean tempBlock = false;
                        Unit targetAlly = null;
                        
                        // Temporarily mark the support target dead so its cell can be reached
                        if (unitModes[currentUnitIndex] == AI_SUPPORT) {
                            
                            targetAlly = canvas.units[canvas.findUnitById(targetIds[currentUnitIndex])];
                            if (!targetAlly.dead) {
                                targetAlly.dead = true;
                                tempBlock = true;
                            }
                        }
                        
                        // The checkUnits flag is set only for support paths.
                        if (!findPath(startCellX, startCellY, targetCells[currentUnitIndex][0], 
                            targetCells[currentUnitIndex][1], currentUnit, unitModes[currentUnitIndex] == AI_SUPPORT)) {
                            restoreUnitState(currentUnitIndex);
                        } else {
                            buildPath(pathHistories[currentUnitIndex]);
                            
                            // A path of 0 or 1 cells means the unit is at the target or one step
                            // from it, so there is nothing to walk. A support unit then acts if
                            // its move points reach its ready threshold.
                            if (pathHistories[currentUnitIndex].size() <= 1) {
                                if (unitModes[currentUnitIndex] == AI_SUPPORT) {
                                    if (currentUnit.movePoints >= currentUnit.readyThresholdCurrent) {
                                        unitModes[currentUnitIndex] = AI_SUPPORT_ATTACK;
                                    } else {
                                        releaseUnit(currentUnitIndex);
                                    }
                                } else {
                                    restoreUnitState(currentUnitIndex);
                                }
                                
                                // In this case the search tree left by findPath is also cleared.
                                closedNodes.removeAllElements();
                            }
                        }
                        
                        // Undone after every outcome of the search, since the ally is in fact
                        // alive.
                        if (tempBlock) {
                            targetAlly.dead = false;
                        }
                        
                        return;
                    }
                    
                    // Execute movement along path: pick the farthest free point among the next ones
                    boolean pathFound = false;
                    // At most 6 upcoming cells are examined, or all of them on a shorter path.
                    // Example: with 9 cells, indexes 8 down to 3 are tested. If 8, 7, 6 and 4 are
                    // free but 5 and 3 are not, index 4 is chosen, the free cell farthest along.
                    int bestPathIndex = 6;
                    int selectedPathIndex;
                    
                    if ((selectedPathIndex = pathHistories[currentUnitIndex].size() - 1) + 1 < 6) {
                        bestPathIndex = selectedPathIndex + 1;
                    }
                    
                    int[] selectedTarget = null;
                    int pathSize = pathHistories[currentUnitIndex].size();
                    
                    for (int j = 0; j < bestPathIndex; j++) {
                        int[] pathPoint = (int[]) pathHistories[currentUnitIndex].elementAt(pathSize - 1 - j);
                        
                        if (canvas.getTileState(pathPoint[0], pathPoint[1]) != -1) {
                            selectedTarget = pathPoint;
                            selectedPathIndex = pathSize - 1 - j;
                            pathFound = true;
                        }
                    }
                    
                    if (!pathFound) {
                        if (unitModes[currentUnitIndex] == AI_SUPPORT) {
                            if (currentUnit.movePoints >= currentUnit.readyThresholdCurrent) {
                                unitModes[currentUnitIndex] = AI_SUPPORT_ATTACK;
                            } else {
                                restoreUnitState(currentUnitIndex);
                            }
                        } else {
                            restoreUnitState(currentUnitIndex);
                        }
                    } else {
                        // After the decrement, pathCount indexes the pathBuffer entry the unit
                        // turns toward; a negative value means no move is started.
                        canvas.selectTile(selectedTarget[0], selectedTarget[1]);
                        canvas.pathCount--;
                        
                        // Setup movement animation
                        if (canvas.pathCount >= 0) {
                            currentUnit.startTurn(Unit.directionIndex(startCellX, startCellY, 
                                canvas.pathBuffer[canvas.pathCount][0], canvas.pathBuffer[canvas.pathCount][1]));

                            actor = currentUnit;
                            actionCode = 11;
                            waitTicks = 10;
                            canvas.cursorMode = 0; 
                            
                            // Truncate path history
                            int truncateCount = pathHistories[currentUnitIndex].size() - selectedPathIndex;
                            
                            for (int j = 0; j < truncateCount; j++) {
                                pathHistories[currentUnitIndex].removeElementAt(pathHistories[currentUnitIndex].size() - 1);
                            }
                            
                        } else if (unitModes[currentUnitIndex] == AI_SUPPORT && 
                                   currentUnit.movePoints >= currentUnit.readyThresholdCurrent) {
                            // Support unit ready to act
                            unitModes[currentUnitIndex] = AI_SUPPORT_ATTACK;
                        } else {
                            releaseUnit(currentUnitIndex);
                        }
                    }
                    
                    // A support path is discarded after every step, even one that started a move,
                    // so the next step plans again.
                    if (unitModes[currentUnitIndex] == AI_SUPPORT) {
                        pathHistories[currentUnitIndex].removeAllElements();
                    }
                    return;
                    
                case AI_ATTACK_TARGET:
                    // actionCounters counts down the selections in this mode, and releaseUnit
                    // leaves it untouched here. When it reaches 0, the fallback mode takes over on
                    // the next step; until then the unit is released without acting.
                    if (--actionCounters[currentUnitIndex] <= 0) {
                        unitModes[currentUnitIndex] = fallbackModes[currentUnitIndex];
                        return;
                    }
                    break;
                    
                case AI_ATTACK_ONCE:
                    // If an enemy with the stored id is still on the enemy side, dead or not, the
                    // slot returns to its fallback mode. Either way it then tries to engage a
                    // nearby enemy.
                    for (int j = enemySide.firstIndex; j < enemySide.firstIndex + enemySide.count; j++) {
                        Unit enemy = canvas.units[j];
                        
                        if (enemy.id == targetIds[currentUnitIndex]) {
                            unitModes[currentUnitIndex] = fallbackModes[currentUnitIndex];
                            break;
                        }
                    }
                    
                    handleAttackStep(currentUnit, currentUnitIndex);
                    return;
                    
                case AI_FORCE_MOVE:
                    // 向目标移动的模式
                    int destX = targetCells[currentUnitIndex][0];
                    int destY = targetCells[currentUnitIndex][1];
                    
                    canvas.selectTile(destX, destY);
                    canvas.pathCount--;
                    
                    if (canvas.pathCount >= 0) {
                        // Setup force movement animation
                        currentUnit.startTurn(Unit.directionIndex(startCellX, startCellY, destX, destY));
                        actor = currentUnit;
                        actionCode = 11;
                        waitTicks = 10;
                        canvas.cursorMode = 0;
                    } else {
                        return;
                    }
                    return;
                    
                case AI_PRIORITY_ATTACK:
                    targetUnit = null;
                    
                    // On the easy difficulty the stored id decides the target. Otherwise the
                    // best-scoring attackable enemy does.
                    if (canvas.difficulty < 1) {
                        int targetIndex = canvas.findUnitById(targetIds[currentUnitIndex]);
                        
                        if (targetIndex >= 0) {
                            targetUnit = canvas.units[targetIndex];
                        }
                        
                    } else {
                        targetUnit = pickBestTarget(currentUnit);
                    }
                    
                    // Move to better position if too far from target
                    if (targetUnit != null && (currentUnit.unitClass == 0 || canvas.difficulty > 0) && 
                        currentUnit.distanceSquared(targetUnit.cellX, targetUnit.cellY) > 2) {
                        
                        // A squared distance above 2 means the target is not within one diagonal
                        // step: offset (1,1) gives 2 and stays put, while (2,0) gives 4. Only
                        // neighbours whose tile state is at least the unit's ready threshold are
                        // accepted, and the one closest to the target wins. The move goes through
                        // AI_FORCE_MOVE with AI_PRIORITY_ATTACK as fallback, so the attack is
                        // tried again after it.
                        int bestMoveX = -1;
                        int bestMoveY = -1;
                        boolean foundBetterPosition = false;
                        int bestDistance = currentUnit.distanceSquared(targetUnit.cellX, targetUnit.cellY);
                        
                        for (int dir = Unit.DIRECTIONS.length - 2; dir >= 0; dir -= 2) {
                            int testX = startCellX + Unit.DIRECTIONS[dir][0];
                            int testY = startCellY + Unit.DIRECTIONS[dir][1];
                            int testDistance;
                            
                            if ((testDistance = targetUnit.distanceSquared(testX, testY)) < bestDistance && 
                                canvas.getTileState(testX, testY) >= currentUnit.readyThresholdCurrent) {
                                bestDistance = testDistance;
                                bestMoveX = testX;
                                bestMoveY = testY;
                                foundBetterPosition = true;
                            }
                        }
                        
                        if (foundBetterPosition) {
                            // Setup movement to better position
                            
                            targetCells[currentUnitIndex][0] = bestMoveX;
                            targetCells[currentUnitIndex][1] = bestMoveY;
                            fallbackModes[currentUnitIndex] = AI_PRIORITY_ATTACK;
                            unitModes[currentUnitIndex] = AI_FORCE_MOVE;
                        }
                    }
                    
                    // Still AI_PRIORITY_ATTACK means no repositioning was chosen, so the unit
                    // either attacks now or falls back to its saved order.
                    if (unitModes[currentUnitIndex] == AI_PRIORITY_ATTACK) {
                        if (targetUnit != null && currentUnit.canAttack(targetUnit) && !targetUnit.dead) {
                            actor = currentUnit;
                            pathHistories[currentUnitIndex].removeAllElements();
                            canvas.clearPathState();
                            
                            target = targetUnit;
                            hasTarget = true;
                            
                            // Setup attack animation
                            currentUnit.startTurn(Unit.directionIndex(startCellX, startCellY, target.cellX, target.cellY));
                            // Hands over to state 11 with target set and 12 wait ticks; state 11
                            // is handled by the base class.
                            actionCode = 11;
                            waitTicks = 12;
                            canvas.cursorMode = 2;          
                            return;  
                            
                        } else {
                            restoreUnitState(currentUnitIndex);
                        }
                    }
                    return;
                    
                case AI_SUPPORT_ATTACK:
                    // Resolves the ally by its stored id. If the unit can repair at the ally's
                    // cell, action 21 is started there; otherwise the earlier order is restored.
                    target = canvas.units[canvas.findUnitById(targetIds[currentUnitIndex])];
                    
                    if (currentUnit.canRepairAt(target.cellX, target.cellY)) { 
                        actor = currentUnit; 
                            
                        startAction(21, target.cellX, target.cellY);
                        
                    } else {
                        restoreUnitState(currentUnitIndex);
                    }
                    return;
                    
                case AI_RETREAT:
                    // Flees from the nearest enemy one cell at a time until that enemy is at
                    // squared distance 36 or more, such as 6 cells in a line, then restores the
                    // saved order. The usable neighbour farthest from the enemy is chosen, with
                    // ties keeping the earlier direction in the order 6, 4, 2, 0. With no living
                    // enemy, the unit stays selected and nothing is done.
                    int maxDistance = 0;
                    int bestRetreatDirection = -1;
                    targetUnit = findNearestEnemy(currentUnit);
                    
                    if (targetUnit != null) {
                        // 如果远离威胁,则结束逃跑
                        if (targetUnit.distanceSquared(startCellX, startCellY) >= 36) {
                            restoreUnitState(currentUnitIndex);
                            return;
                        }
                        
                        for (int dir = 6; dir >= 0; dir -= 2) {
                            int retreatX = startCellX + Unit.DIRECTIONS[dir][0];
                            int retreatY = startCellY + Unit.DIRECTIONS[dir][1];
                            int retreatDistance;
                            
                            if ((retreatDistance = targetUnit.distanceSquared(retreatX, retreatY)) > maxDistance && 
                                canvas.getTileState(retreatX, retreatY) != -1) {
                                maxDistance = retreatDistance;
                                bestRetreatDirection = dir;
                            }
                        }
                        
                        if (bestRetreatDirection < 0) {
                            restoreUnitState(currentUnitIndex);
                            return;
                        }
                        
                        fallbackModes[currentUnitIndex] = AI_RETREAT;
                        targetCells[currentUnitIndex][0] = startCellX + Unit.DIRECTIONS[bestRetreatDirection][0];
                        targetCells[currentUnitIndex][1] = startCellY + Unit.DIRECTIONS[bestRetreatDirection][1];
                        unitModes[currentUnitIndex] = AI_FORCE_MOVE;
                    } else {
                        return;
                    }
                    return;
                    
                }
                
                // Reached by AI_AVOID with no enemy, and by AI_ATTACK_TARGET while its counter has
                // not run out.
                releaseUnit(currentUnitIndex);
            }
            break;
            
        // States 23 and 26 return to the unit loop with hasTarget set.
        case 23:
        case 26:
            actionCode = 10;
            hasTarget = true;
            break;
        }
    }

    /**
     * Clears both search lists and puts each of the 13 slots into AI_AVOID with no path, no saved
     * order and no unit. init calls it before loadUnits fills units again.
     */
    private void resetUnits() {
        openNodes.removeAllElements();
        closedNodes.removeAllElements();
        
        for (int i = 0; i < 13; i++) {
            unitModes[i] = AI_AVOID;
            fallbackModes[i] = AI_AVOID;
            pathHistories[i].removeAllElements();
            savedActions[i][0] = 0;
            units[i] = null;
        }
    }

    /**
     * Puts back the order recorded by saveUnitState, or AI_AVOID when none was recorded, then
     * clears the slot so the next save records afresh. The switch falls through, so modes with a
     * counter and target id restore their target cell as well.
     */
    private void restoreUnitState(int unitIndex) {
        int savedMode;
        
        if ((savedMode = savedActions[unitIndex][0]) > 0) {
            unitModes[unitIndex] = savedMode;
            
            switch (savedMode) {
            default:
                break;
                
            case AI_ATTACK_TARGET:
            case AI_ATTACK_ONCE:
            case 7:
                actionCounters[unitIndex] = savedActions[unitIndex][3];
                targetIds[unitIndex] = savedActions[unitIndex][4];
                
            case AI_ATTACK:
            case AI_ATTACK_WEAKEST:
            case AI_FORCE_MOVE:
                targetCells[unitIndex][0] = savedActions[unitIndex][1];
                targetCells[unitIndex][1] = savedActions[unitIndex][2];
                break;
            }
        } else {
            unitModes[unitIndex] = AI_AVOID;
        }
        
        savedActions[unitIndex][0] = 0;
    }

    
    /**
     * Records the current order only when nothing is saved yet, so after several temporary orders
     * a restore returns to the first one. Every mode stores itself in [0]; modes with a counter
     * also store [3] and [4], then fall through to the cell in [1] and [2]. Example:
     * AI_ATTACK_TARGET fills [1] to [4], while AI_RETREAT fills only [0].
     */
    private void saveUnitState(int unitIndex) {
        if (savedActions[unitIndex][0] <= 0) {
            savedActions[unitIndex][0] = unitModes[unitIndex];
            
            switch (unitModes[unitIndex]) {
            default:
                return;
                
            case AI_ATTACK_TARGET:
            case AI_ATTACK_ONCE:
            case 7:
                savedActions[unitIndex][3] = actionCounters[unitIndex];
                savedActions[unitIndex][4] = targetIds[unitIndex];
                
            case AI_ATTACK:
            case AI_ATTACK_WEAKEST:
            case AI_FORCE_MOVE:
                savedActions[unitIndex][1] = targetCells[unitIndex][0];
                savedActions[unitIndex][2] = targetCells[unitIndex][1];
                break;
            }
        }
    }
   
    /**
     * Collects at most the first 5 living enemies, in partner order, that attacker can hit. It
     * returns the one with the highest scoreAttack, the earliest on ties, or null if none
     * qualifies. Attackable enemies after the fifth are never considered.
     */
    private Unit pickBestTarget(Unit attacker) {
        Unit[] targets = new Unit[5];
        int targetCount = 0;
        Tile enemySide = getPartner();
        int endIndex = enemySide.firstIndex + enemySide.count;
        
        for (int j = enemySide.firstIndex; j < endIndex; j++) {
            Unit enemy = canvas.units[j];
            
            if (!enemy.dead && attacker.canAttack(enemy) && targetCount < 5) {
                targets[targetCount++] = enemy;
            }
        }
        
        int bestIndex = -1;
        int bestScore = -10000;
        
        for (int i = 0; i < targetCount; i++) {
            int score = scoreAttack(attacker, targets[i]);
            
            if (score > bestScore) {
                bestScore = score;
                bestIndex = i;
            }
        }
        
        if (bestIndex < 0) {
            return null;
        }
        
        return targets[bestIndex];
    }
    
    /**
     * Sets up the side through the base class, then calls resetUnits before loadUnits, because
     * resetUnits nulls every entry of units.
     */
    public final void init(int first, int count, short side) {
        super.init(first, count, side, true);
        
        resetUnits();
        loadUnits();
            
        // On the hard difficulty, all 4 upgradeLevel entries are set to 1.
        if (canvas.difficulty > 1) {
            for (int i = 0; i < 4; i++) {
                upgradeLevel[i] = 1;
            }
            
            return;
        }
        
    }

    /**
     * Lets a unit engage at most once per selection: with actionCounters at 1 it has already
     * engaged and is released. Otherwise it tries attackNearbyEnemy. On success it marks the
     * counter and, when difficulty is above 0, draws other units in; with no enemy near, it is
     * released.
     */
    private void handleAttackStep(Unit unit, int unitIndex) {
        if (actionCounters[unitIndex] == 1) {
            releaseUnit(unitIndex);
            return;
        }
        
        if (!attackNearbyEnemy(unit, unitIndex)) {
            releaseUnit(unitIndex);
        } else {
            actionCounters[unitIndex] = 1;
            
            if (canvas.difficulty > 0) {
                assignAttackers(unit, targetUnit);
            }
        }
    }

    /**
     * Ends this unit's part of the turn: it is marked not ready, nothing is selected and the
     * canvas path is cleared, so the next executeAiStep picks another ready unit. AI_ATTACK_TARGET
     * keeps its counter because that mode counts down across selections.
     */
    private void releaseUnit(int unitIndex) {
        units[unitIndex].ready = false;
        selectedIndex = -1;
        canvas.clearPathState();
        
        if (unitModes[unitIndex] != AI_ATTACK_TARGET) {
            actionCounters[unitIndex] = 0;
        }
    }

    /**
     * Maps slot i to canvas.units[firstIndex + i]; count has to be at most 13, the size of every
     * per-slot array.
     */
    public final void loadUnits() {
        for (int i = 0; i < count; i++) {
            units[i] = canvas.units[firstIndex + i];
        }
    }
}
