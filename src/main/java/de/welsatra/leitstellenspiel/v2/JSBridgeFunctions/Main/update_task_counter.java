/*
 * Updates the task button label from the page's task count and new-task flag.
 */
package de.welsatra.leitstellenspiel.v2.JSBridgeFunctions.Main;

import de.welsatra.leitstellenspiel.v2.JsonUtils;
import de.welsatra.leitstellenspiel.v2.Main;
import de.welsatra.leitstellenspiel.v2.Model.BridgeEvent;

public class update_task_counter implements JSBridgeFunctionInterface_Main{
    public void function(final Main main, BridgeEvent event){
        long count = JsonUtils.GetLongByKeyOrDefault("count", event.Params, 0L);
        Boolean showOnly = JsonUtils.GetBooleanByKeyOrDefault("new_tasks_present", event.Params, false);
        // A count wins over the flag. Count 3 shows " 3 ", count 0 with new_tasks_present shows "
        // New ", and anything else clears the label. Missing keys default to 0 and false.
        if (count > 0) {
            main.mTasksDisplayButton.setText(" " + count + " ");
        } else if (showOnly) {
            main.mTasksDisplayButton.setText(" New ");
        } else {
            main.mTasksDisplayButton.setText("");
        }
    }
}
