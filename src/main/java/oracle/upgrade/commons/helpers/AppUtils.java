/*
 * Groups the configured containers into application-container models and answers yes/no questions
 * about application roots, clones and other PDBs in the configured PDB list. buildAppConModels
 * runs two passes. It first makes one AppCon per application root that has no parent root id. It
 * then adds each remaining container that is neither a non-application PDB nor a non-clone
 * application root, attaching it to the model whose root con id equals the container's parent root
 * id. The name-based checks map containers through the config's stage-specific name function, so a
 * given name can match at one stage and not at another.
 */
package oracle.upgrade.commons.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.COM129;
import oracle.commonx.pojos.Container;
import oracle.upgrade.commons.collect.AppCon;

public class AppUtils {
  private AppUtils() {

  }

  public static List<AppCon> buildAppConModels(CommonConfig config) throws COM129 {
    List<Container> containersList = config.getPdbList();
    List<AppCon> containers = new ArrayList<>();

    // Only roots without a parent root id become models, so a root that carries a parent id never
    // gets its own AppCon.
    containersList.stream().filter(c -> c.isApplicationRoot() && !c.getApplicationRootConID()
        .isPresent())
        .forEach(container -> containers.add(new AppCon(container)));

    for (Container pdb : containersList) {
      if (pdb.isNotAnApplicationPDB() || pdb.isApplicationRootNotClone()) {
        continue;
      }
      // An absent parent id becomes -1; if no root's con id equals the value used, the container
      // is left out of every model.
      Optional<AppCon> appConOptional = containers.stream()
          .filter(appCon -> appCon.getAppRoot().getConId() == pdb.getApplicationRootConID()
              .orElse(-1)).findFirst();
      if (appConOptional.isPresent()) {
        appConOptional.get().add(pdb);
      }
    }
    return containers;
  }

  public static Optional<AppCon> buildAppConModel(Container container, CommonConfig config) throws COM129 {
    List<AppCon> containers = buildAppConModels(config);
    // The comparison uses ==, so only the very instance stored as a model's root matches; an equal
    // but distinct object yields an empty Optional.
    return containers.stream().filter(appcon -> appcon.getAppRoot() == container).findAny();
  }

  public static boolean pdbIsApplicationRoot(String conName, CommonConfig config, Enum<?> stage) {
    return config.getPdbList().stream()
        .filter(Container::isApplicationRootNotClone)
        .map(config.getPdbNameFunction(stage))
        .anyMatch(c -> c.equals(conName));
  }

  public static boolean hasAppContainers(CommonConfig config) {
    return config.getPdbList().stream()
        .anyMatch(c -> c.isApplicationPDB() || c.isApplicationRoot() || c.isApplicationSeed() ||
                       c.isApplicationRootClone());
  }

  /**
   * Uses the same predicate as the config overload, but works on a caller-supplied list instead of
   * the configured PDB list.
   */
  public static boolean hasAppContainers(List<Container> pdbs) {
    return pdbs.stream()
        .anyMatch(c -> c.isApplicationPDB() || c.isApplicationRoot() || c.isApplicationSeed() ||
        c.isApplicationRootClone());
  }

  public static boolean pdbIsAppPDBClone(String conName, CommonConfig config, Enum<?> stage) {
    return config.getPdbList().stream()
        .filter(Container::isApplicationRootClone)
        .map(config.getPdbNameFunction(stage))
        .anyMatch(c -> c.equals(conName));
  }

  /**
   * The names come from the stage's name function, so the list reflects how the containers are
   * named at that stage.
   */
  public static List<String> getNonApplicationPBDsList(CommonConfig config, Enum<?> stage) {
    return config.getPdbList().stream()
        .filter(Container::isNotAnApplicationPDB)
        .map(config.getPdbNameFunction(stage))
        .collect(Collectors.toList());
  }
}
