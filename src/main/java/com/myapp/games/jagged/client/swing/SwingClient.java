/*
 * Bot client whose automatic battle actions run only while the autopilot flag is set; otherwise
 * actInBattleImpl returns without doing anything.
 */
package com.myapp.games.jagged.client.swing;

import com.myapp.games.jagged.client.EnhancedBot;
import com.myapp.games.jagged.model.ClientCallback;
import com.myapp.games.jagged.util.Config;

public class SwingClient extends EnhancedBot {

	@Override
	protected void actInBattleImpl() throws ClientCallback.FlowInterrupted {
		// act automatically only if the autopilot is enabled
		if (Config.get().getFlag(Config.Flag.USE_AUTOPILOT)) {
			super.actInBattleImpl();
		}
	}

}
