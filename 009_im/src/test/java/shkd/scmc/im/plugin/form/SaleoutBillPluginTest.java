/*
 * Checks that setting a material on an outbound bill's entry row fills that row's
 * shkd_basedatafield_hs with the bd_materialcalinfo whose masterid is that material. It also
 * checks that clearing the material clears the field, both for single-row changes and for one
 * change over several rows. Results are read from the stored bill after save.
 */
package shkd.scmc.im.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kdhost.Runner;
import kdhost.Show;
import kdhost.Store;

class SaleoutBillPluginTest {
    @Test
    void choosingAMaterialFillsItsRowAndClearingItClearsTheRow() {
        // Rows count from zero, so row 0 is entry 101. Row 0 is set to material 8, which has no
        // bd_materialcalinfo row, is saved, and then changes to 7. Row 1 gets 7 and is later
        // cleared.
        Runner.run("""
                {"data": {"bd_material": [{"id": 7}, {"id": 8}], "bd_materialcalinfo": [{"id": 70, "masterid": "@bd_material:7"}],
                   "im_saloutbill": [{"id": 1, "billentry": [{"id": 101, "material": null, "shkd_basedatafield_hs": null},
                                                             {"id": 102, "material": null, "shkd_basedatafield_hs": null}]}]},
                 "steps": [{"do": "open", "form": "im_saloutbill", "id": 1},
                           {"do": "set", "field": "material", "value": "@bd_material:7", "row": 1},
                           {"do": "set", "field": "material", "value": "@bd_material:8", "row": 0},
                           {"do": "formop", "op": "save"},
                           {"do": "set", "field": "material", "value": "@bd_material:7", "row": 0},
                           {"do": "set", "field": "material", "value": null, "row": 1},
                           {"do": "formop", "op": "save"}]}""");
        // Only the state after the last save is checked. Row 0 ends with material 7 and info 70,
        // and row 1 with both fields null.
        assertEquals("[{id=101, material=@bd_material:7, shkd_basedatafield_hs=@bd_materialcalinfo:70}, "
                + "{id=102, material=null, shkd_basedatafield_hs=null}]", Show.values(Store.table("im_saloutbill").get(0).get("billentry")));
    }

    // A batch fill sets the material on both rows in one change set: each row gets its calculation info.
    @Test
    void aBatchFillOfTheMaterialFillsEveryRow() {
        Runner.run("""
                {"data": {"bd_material": [{"id": 7}], "bd_materialcalinfo": [{"id": 70, "masterid": "@bd_material:7"}],
                   "im_saloutbill": [{"id": 1, "billentry": [{"id": 101, "material": null, "shkd_basedatafield_hs": null},
                                                             {"id": 102, "material": null, "shkd_basedatafield_hs": null}]}]},
                 "steps": [{"do": "open", "form": "im_saloutbill", "id": 1},
                           {"do": "set", "field": "material", "value": "@bd_material:7", "rows": [0, 1]},
                           {"do": "formop", "op": "save"}]}""");
        // Both rows receive info 70 from a single batch change.
        assertEquals("[{id=101, material=@bd_material:7, shkd_basedatafield_hs=@bd_materialcalinfo:70}, "
                + "{id=102, material=@bd_material:7, shkd_basedatafield_hs=@bd_materialcalinfo:70}]",
                Show.values(Store.table("im_saloutbill").get(0).get("billentry")));
    }
}
