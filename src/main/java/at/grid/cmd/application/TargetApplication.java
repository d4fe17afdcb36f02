package at.grid.cmd.application;

import at.grid.cmd.UISystemException;
import at.grid.cmd.command.CommandDistributor;
import at.grid.cmd.command.SecondTargetlockException;
import at.grid.cmd.target.CommandTarget;
import at.grid.cmd.target.TargetLockedException;
import at.grid.cmd.target.UnknownTargetException;

import java.util.Arrays;
import java.util.Vector;

public class TargetApplication {

	private CommandDistributor distributor;

	// list of all targets, queried by ID
	private Vector<CommandTarget> targetList;

	// list of all target names, queried by ID,
	// used to find ID;
	// target names are stored lower case
	private Vector<String> targetNameList;

	// current target ID; -1 if no target is selected
	private int currentTarget;

	// lock on target ID; -1 if no target is locked
	// selecting another target while locked throws a
	// TargetLockedException, unless that target has the
	// property isAlwaysAccessable
	private int targetLock;

	/**
	 * Constructor
	 * 
	 * @param dist
	 *            command distributor
	 */
	public TargetApplication(CommandDistributor dist) {
		distributor = dist;
		targetList = new Vector<CommandTarget>(5, 5);
		targetNameList = new Vector<String>(5, 5);
		currentTarget = -1;
		targetLock = -1;
	}

	/**
	 * Add target to list of targets
	 * 
	 * @param ct
	 *            command target to add
	 */
	public void addTarget(CommandTarget ct) {
		// The lowercased name is stored at the same index as the target; both vectors must stay in
		// step, because name lookup returns an index into targetList.
		targetList.addElement(ct);
		targetNameList.addElement(ct.getName().toLowerCase());
	}

	/**
	 * Get current target
	 * 
	 * @return CommandTarget with current target
	 * @exception UnknownTargetException
	 *                Exception if no current target is selected
	 */
	public CommandTarget getCurrentTarget() throws UnknownTargetException {
		if (currentTarget < 0) {
			throw new UnknownTargetException("No target selected");
		}
		return getTarget(currentTarget);
	}

	/**
	 * Get name of selected target. If no target is selected a notice text is
	 * returned.
	 * 
	 * @return String name of current target
	 * @exception UISystemException
	 *                Exception if current Target does not exists
	 */
	public String getCurrentTargetName() throws UISystemException {
		try {
			if (currentTarget < 0)
				// no target selected
				return "No target selected";
			else
				// get name of current target
				return getCurrentTarget().getName();
		} catch (UnknownTargetException e) {
			// Unreachable in practice: getCurrentTarget throws only when currentTarget is
			// negative, and that case is handled above.
			throw new UISystemException(
					"Software error in TargetApplication.getCurrentTargetName()");
		}
	}

	/**
	 * Get name of locked target. If no target is locked "none" is returned.
	 * 
	 * @return String name of locked target
	 */
	public String getLockedTargetName() {
		if (targetLock < 0)
			// no target locked
			return "none";
		else
			// get name of locked target
			return getTarget(targetLock).getName();
	}

	/**
	 * Get target by ID
	 * 
	 * @param targetID
	 *            ID of target
	 * @return CommandTarget with matching ID
	 * @exception IndexOutOfBoundsException
	 *                Exception for targetID out of range
	 */
	public CommandTarget getTarget(int targetID) {
		// E.g. with three targets, ID 5 gives "Target ID out of range: 5 not in [0;2]".
		if (targetID < 0 || targetID >= targetList.size())
			throw new IndexOutOfBoundsException("Target ID out of range"
					+ ": " + targetID + " not in [" + 0 + ";"
					+ (targetList.size() - 1) + "]");
		return targetList.elementAt(targetID);
	}

	/**
	 * Get CommandTarget with name. The name is matched case-insensitively.
	 * 
	 * @param targetname
	 *            name of target
	 * @return CommandTarget with matching group name
	 * @exception UnknownTargetException
	 *                Exception if targetname not found
	 */
	public CommandTarget getTarget(String targetname)
			throws UnknownTargetException {
		int i;

		// Case-insensitive because stored names are lowercase; with duplicate names the first
		// added wins.
		i = targetNameList.indexOf(targetname.toLowerCase());
		if (i < 0)
			throw new UnknownTargetException();
		return getTarget(i);
	}

	/**
	 * Get array with names of all available CommandTargets
	 * 
	 * @return String array of group names
	 */
	public String[] getTargetList() {
		String[] ctlist;
		int i;

		// Names are copies sorted alphabetically, so positions here are not target IDs.
		ctlist = new String[targetList.size()];
		for (i = 0; i < targetList.size(); i++)
			ctlist[i] = new String(getTarget(i).getName());
		Arrays.sort(ctlist);

		return ctlist;
	}

	/**
	 * Is a target selected at all
	 * 
	 * @return boolean true if any target is selected
	 */
	public boolean hasCurrentTarget() {
		return currentTarget >= 0;
	}

	/**
	 * Is the target locked
	 * 
	 * @return boolean true if target is locked
	 */
	public boolean isTargetLocked() {
		return targetLock >= 0;
	}

	/**
	 * Lock current target. Selecting another target may then throw a
	 * TargetLockedException
	 * 
	 * @exception SecondTargetlockException
	 *                Exception if second target lock is attempted
	 */
	public void lockTarget() throws SecondTargetlockException {
		// With no target selected the lock becomes -1, which leaves the target unlocked.
		if (isTargetLocked())
			throw new SecondTargetlockException();
		targetLock = currentTarget;
	}

	/**
	 * Select target
	 * 
	 * @param name
	 *            name of new CommandTarget
	 * @exception TargetLockedException
	 *                Exception if target is locked and requested current target
	 *                is not the locked one and not always accessable
	 * @exception UnknownTargetException
	 *                Exception if requested CommandTarget not known
	 */
	public void select(String name) throws TargetLockedException,
			UnknownTargetException {
		boolean found;
		int i;

		found = false;
		// The loop stops at the first case-insensitive match, so the first target added wins for
		// duplicate names.
		for (i = 0; i < targetList.size() && !found; i++) {
			if (getTarget(i).getName().toLowerCase()
					.equals(name.toLowerCase())) {
				// Under a lock, a target that is not always accessible passes only if it is
				// the locked one. Always-accessible targets can be selected regardless.
				if ((isTargetLocked()) && (!getTarget(i)
						.isAlwaysAccessable())) {
					if (i != targetLock)
						throw new TargetLockedException(getTarget(targetLock));
					else
						currentTarget = i;
				} else
					currentTarget = i;
				found = true;
			}
		}
		if (!found)
			throw new UnknownTargetException();
	}

	/**
	 * Unlock target
	 */
	public void unlockTarget() {
		// Selection is left unchanged.
		targetLock = -1;
	}

}
